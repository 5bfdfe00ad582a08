package com.Lorvaza.sansinternet;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on; an unknown (negative) time
 * gives 0:00.
 */
final class TimeFormatter
{
    static String format(int millis)
    {
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600)
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
