package com.lorlavio.tflow;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file and registers its map with AudioCacheService under the file's name. Replies
 * LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as it was asked.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA = AudioCacheSaver.EXTRA;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        Intent reply = new Intent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MERGE_AND_DELETE",
                intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        String what = "LOADED";
        try
        {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        }
        catch (FileNotFoundException e)
        {
            what = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            Log.w("AudioCacheLoader", "cannot read " + filename, e);
            what = "ERROR";
        }
        AudioCacheSaver.reply(this, what, reply);
    }
}
