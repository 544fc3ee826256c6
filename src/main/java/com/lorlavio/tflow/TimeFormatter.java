package com.lorlavio.tflow;

import java.util.Locale;

/** Track times as the player shows them. */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String format(int ms)
    {
        int seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
