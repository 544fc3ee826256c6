package com.lorlavio.tflow;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED) in the cache file that was current when it started,
 * after AudioCacheService has moved on to another file. Replies SAVED or ERROR with the request's
 * extras, KEY (the uri) and PATH among them.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent reply = new Intent().putExtras(intent.getExtras());
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try
        {
            if (map == null)
                map = AudioCacheMap.load(this, filename);
        }
        catch (FileNotFoundException e)
        {
            map = new AudioCacheMap(null);
        }
        catch (IOException e)
        {
            Log.w("AudioCacheUpdater", "cannot read " + filename, e);
            reply(this, "ERROR", reply);
            return;
        }
        map.setFileName(uri, new File(path).getName());
        map.setCached(uri, true);
        map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        reply(this, save(map, filename) ? "SAVED" : "ERROR", reply);
    }
}
