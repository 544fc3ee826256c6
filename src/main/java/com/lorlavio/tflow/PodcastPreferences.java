/*
 * Reads the player type stored by name in the "PodcastPreferences" preferences, STREAM when unset.
 */
package com.lorlavio.tflow;

import android.content.Context;

/** The user's playback settings. */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        String type = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PlayerType", PlayerType.STREAM.name());
        // A stored name that is not a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(type);
    }
}
