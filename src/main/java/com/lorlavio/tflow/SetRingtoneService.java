/*
 * Handles each request on the IntentService's worker thread. It reads the track, its asset folder
 * and the sound type from the extras, copies the audio through store, and makes the stored copy
 * the default for that type. Both outcomes end with a toast posted to the main thread and a local
 * broadcast. Any IOException or RuntimeException, including the one a missing AUDIO_ITEM extra
 * causes, takes the failure path.
 */
package com.lorlavio.tflow;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE, RingtoneManager's
 * types): copies its audio (the bundled asset, the downloaded copy or the remote file) to the
 * public folder for that kind of sound, registers it in MediaStore as that kind and sets it as the
 * default. It tells the user, and broadcasts RINGTONE_SET (with URI) or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix for every extra and action name the service reads or sends.
     */
    private static final String PREFIX = "com.lorlavio.tflow.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing RINGTONE_TYPE means TYPE_RINGTONE. Any type other than alarm or notification
        // is labelled, and later filed, as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        try
        {
            Uri uri = store(item, folder, type);
            // Changing the system default can throw a SecurityException without settings
            // permission; being a RuntimeException, it lands in the catch below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            tell(getString(R.string.ringtone_was_set, item.title, typeName));
            broadcast(new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "URI", uri.toString()));
        }
        catch (IOException | RuntimeException e)
        {
            Log.w("SetRingtoneService", "cannot set " + (item != null ? item.uri : null), e);
            String message = getString(R.string.unable_to_set_sound, typeName, e.getMessage());
            tell(message);
            broadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", message));
        }
    }

    /**
     * Copies the track's audio into the public folder for the type of sound and registers it in
     * MediaStore as that kind of sound; returns its MediaStore location.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException
    {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // An asset keeps the last path segment of its uri. A remote track gets a name guessed from
        // its URL, so one ending in /show/ep1.mp3 gives ep1.mp3.
        String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, "audio/mpeg");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Exactly one of the three sound flags is true, and IS_MUSIC is false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The source is the bundled asset under folder, else the downloaded file when the cache
        // reports one that exists, else the remote URL. With no cached path, the isFile check
        // fails and the URL is opened.
        String cached = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : new File(cached).isFile() ? new FileInputStream(cached) : new URL(item.uri).openStream())
        {
            Uri uri;
            OutputStream out;
            // From API 29, MediaStore creates the file and hands back a stream. Below that, the
            // file is written directly and its path is registered.
            if (Build.VERSION.SDK_INT >= 29)
            {
                // Scoped storage: MediaStore places the file in the folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            }
            else
            {
                // mkdirs creates the public folder if it is absent. The file is opened for writing
                // before the insert, and DATA records its absolute path.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // If either the entry or the stream is missing, the stream is closed and the error
            // takes the failure path in onHandleIntent.
            if (uri == null || out == null)
            {
                if (out != null)
                    out.close();
                throw new IOException(name + ": not added to the media store");
            }
            try
            {
                // Copies until read returns 0 or -1; the output is closed even when a read or
                // write fails.
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            finally
            {
                out.close();
            }
            return uri;
        }
    }

    private void tell(final String message)
    {
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void broadcast(Intent intent)
    {
        // The added CATEGORY_DEFAULT must appear in a receiver's intent filter, or
        // LocalBroadcastManager will not match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
