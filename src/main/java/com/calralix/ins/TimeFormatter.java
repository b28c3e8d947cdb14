package com.calralix.ins;

import java.util.Locale;

/** Formats play times. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", e.g. 75000 ms gives "1:15". */
    public static String format(int ms) {
        // Truncates to whole seconds and never wraps into hours: 3,725,000 ms gives "62:05".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
