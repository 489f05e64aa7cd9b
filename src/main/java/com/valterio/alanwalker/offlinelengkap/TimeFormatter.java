/*
 * Turns a millisecond count into a clock-style label using integer division, so fractions of a
 * second are dropped.
 */
package com.valterio.alanwalker.offlinelengkap;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; e.g. 0 gives "0:00", 65000 "1:05", 3723000 "1:02:03".
     */
    public static String format(int ms) {
        // 59999 ms gives 59 s and so "0:59". Minutes wrap at 60 only because an hour field takes
        // over, and Locale.US keeps the digits ASCII.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
