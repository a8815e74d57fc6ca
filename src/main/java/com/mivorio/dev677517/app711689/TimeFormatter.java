/*
 * Converts a millisecond count into a minutes-and-seconds string for display, mapping non-positive
 * input to zero.
 */
package com.mivorio.dev677517.app711689;

import java.util.Locale;

/**
 * Formats player positions and durations for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", e.g. 65000 gives "1:05" and 3725000 gives "62:05" (minutes are not
     * split into hours). Zero and negative values, such as the -1 of an unknown time, give "0:00".
     */
    public static String format(int ms) {
        if (ms <= 0) {
            return "0:00";
        }
        // Integer division drops the remainder: 999 ms gives "0:00" and 1999 ms gives "0:01".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
