/*
 * Formats with Locale.US, so the digits stay ASCII in every locale.
 */
package com.lannetra.AWholeNewWorld;

import java.util.Locale;

/** Track times as the music controls show them. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; a negative time shows as 0:00. */
    public static String format(int millis) {
        // For example, 3725000 ms is 3725 s, which gives hours 1, minutes 62 % 60 = 2 and seconds
        // 5, so "1:02:05". 125000 ms gives "2:05".
        final int seconds = Math.max(millis, 0) / 1000;
        final int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
