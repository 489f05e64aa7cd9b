/*
 * Supplies the app's own label as the source named in share texts. getSourceId returns the label's
 * resource id, and getSourceName turns an id back into text, loading the label from the package
 * manager when there is no id.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.content.Context;

/**
 * The source that share texts name when they have no track to describe: the app itself.
 */
public final class SourceHelper {

    private SourceHelper() {
    }

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int getSourceId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the source id; the app's label when the id names no string.
     */
    public static String getSourceName(Context context, int sourceId) {
        // Only positive ids are looked up as strings; 0, meaning a label given as plain text,
        // falls through to loadLabel.
        if (sourceId > 0) {
            return context.getString(sourceId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
