/*
 * Saves the cache map that AudioCacheService holds under a file name, as a foreground service,
 * then broadcasts the result locally. onCreate posts the ongoing notification, and onDestroy
 * removes it. onHandleIntent looks the map up, calls save and sends SAVED or ERROR through reply.
 * A subclass reuses save and reply through the named constructor.
 */
package com.lorlavio.tflow;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that private file.
 * It runs in the foreground, as it is started with startForegroundService. Replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA = "com.lorlavio.tflow.extra.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    AudioCacheSaver(String name)
    {
        super(name);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Services started with startForegroundService must call startForeground promptly, so it
        // is called before any intent is handled.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.status_saving_cache))
                .setOngoing(true)
                .build());
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // An unregistered file name gives a null map and goes straight to ERROR; the reply carries
        // the file name so listeners can tell saves apart.
        reply(this, map != null && save(map, filename) ? "SAVED" : "ERROR",
                new Intent().putExtra(EXTRA + "FILENAME", filename));
    }

    boolean save(AudioCacheMap map, String filename)
    {
        try
        {
            map.save(this, filename);
            return true;
        }
        catch (IOException e)
        {
            // A failed write is logged and becomes false, so the caller reports ERROR rather than
            // throwing.
            Log.w(getClass().getSimpleName(), "cannot save " + filename, e);
            return false;
        }
    }

    /** Broadcasts "<service class>.broadcast.<what>" locally, with the extras of reply. */
    static void reply(Context service, String what, Intent reply)
    {
        // Uses the runtime class, so AudioCacheSaver sends
        // "com.lorlavio.tflow.AudioCacheSaver.broadcast.SAVED" while a subclass gets its own
        // actions.
        reply.setAction(service.getClass().getName() + ".broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).sendBroadcast(reply);
    }
}
