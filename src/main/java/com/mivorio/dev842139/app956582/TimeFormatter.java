/*
 * Turns a millisecond count into a clock string, dropping the leftover milliseconds.
 */
package com.mivorio.dev842139.app956582;

import java.util.Locale;

/**
 * Track times for the player's labels: m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(final int millis) {
        // For example, 3,725,400 ms gives 3725 s, which is 1:02:05; 3,000 ms gives 0:03. Locale.US
        // keeps ASCII digits whatever the device locale is.
        final int totalSeconds = millis / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
