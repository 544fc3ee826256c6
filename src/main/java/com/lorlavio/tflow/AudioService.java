package com.lorlavio.tflow;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a screen's playlist. */
public class AudioService extends Service
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Called by a playlist manager, on its worker thread, after a fresh load. */
    public static void onPlaylistLoaded(Playlist playlist)
    {
    }

    /** Called by a playlist manager, on its worker thread, with the playlist before expansion. */
    public static void onPlaylistExpanded(Playlist oldPlaylist)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
