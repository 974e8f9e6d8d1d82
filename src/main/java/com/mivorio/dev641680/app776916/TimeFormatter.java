package com.mivorio.dev641680.app776916;

import java.util.Locale;

/**
 * Formats a play position for the player controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A position in milliseconds as minutes and seconds, such as 3:07. */
    public static String format(int milliseconds) {
        // A negative position shows as 0:00. 187000 gives 3:07, and minutes do not wrap: 3600000
        // gives 60:00.
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
