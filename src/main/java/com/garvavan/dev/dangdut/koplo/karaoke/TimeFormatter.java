/*
 * Turns milliseconds into a clock string. Negative input counts as 0, and partial seconds are
 * dropped, so 59999 ms shows as 0:59.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import java.util.Locale;

/**
 * Formats a playback time given in milliseconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int millis)
    {
        final int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600)
        {
            // For example, 3725000 ms is 3725 s, which gives "1:02:05"; Locale.US keeps ASCII
            // digits in every locale.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
