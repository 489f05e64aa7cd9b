/*
 * Writes each event to the Android info log as a single line, with category, action and label
 * joined by slashes.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.util.Log;

/**
 * Records user events in the log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + "/" + action + "/" + label);
    }
}
