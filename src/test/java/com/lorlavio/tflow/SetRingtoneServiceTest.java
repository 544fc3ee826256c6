/*
 * Checks that the ringtone service copies an audio item into the media store, makes it the default
 * for the requested type and answers with a local broadcast. setUp resets the device through
 * AppHost, then registers a receiver that collects every RINGTONE_SET or ERROR broadcast into a
 * list. set builds the service, calls its onHandleIntent directly, drains the main looper and
 * returns the first collected broadcast. The first test gives the fake media store a known insert
 * id and output stream for each type, so the written bytes and inserted columns can be compared.
 */
package com.lorlavio.tflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Every action and extra name is this prefix plus a suffix; it must match the service's
     * strings, or no broadcast reaches the receiver and set fails.
     */
    private static final String PREFIX = "com.lorlavio.tflow.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and emptied by set before each call, so it holds
     * only that call's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        AppHost.freshDevice();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Sends the service what a screen sends for the item, and returns its broadcast. */
    private Intent set(AudioItem item, int type) throws Exception
    {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio586388/playlist_1025188_869760_586388")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() runs the service's onCreate first; onHandleIntent is then invoked by
        // reflection, because it is not public, so the work runs synchronously on the test thread.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        Method handle = SetRingtoneService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        broadcasts.clear();
        handle.invoke(service, intent);
        // LocalBroadcastManager delivers through a main-thread handler, so the broadcast only
        // reaches the list once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // If the service sent nothing, get(0) throws and the test fails.
        return broadcasts.get(0);
    }

    @Test
    public void anAssetTrackBecomesTheDefaultOfEachType() throws Exception
    {
        AudioItem item = new AudioItem("low_tone.mp3", "Low Tone 1", "", AudioItem.Source.ASSET);
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // The asset's byte length, which is later compared with the bytes the service wrote into
        // the registered stream.
        long size = context.getAssets().openFd("Audio586388/playlist_1025188_869760_586388/low_tone.mp3").getLength();
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        for (int i = 0; i < types.length; i++)
        {
            // The media store hands out the next id; what is written there is the file.
            resolver.setNextDatabaseIdForInserts(i + 1);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            // The stream is registered under the id that the next insert will get; for example,
            // the notification pass (i = 1) inserts with id 2 and writes to .../media/2.
            resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + (i + 1)), file);

            Intent done = set(item, types[i]);
            // The error message is the assertion message, so a failed set shows the service's own
            // reason.
            assertEquals(done.getStringExtra(PREFIX + "ERROR_MESSAGE"), PREFIX + "RINGTONE_SET", done.getAction());
            // The URI the service reports must equal the default that RingtoneManager now returns
            // for the same type.
            assertEquals(done.getStringExtra(PREFIX + "URI"),
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]).toString());
            assertEquals(size, file.size());
            // Insert statements pile up across passes, so pass i reads its own insert at index i.
            ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            // Exactly one flag is true per pass: for TYPE_NOTIFICATION, IS_NOTIFICATION is true
            // and IS_RINGTONE and IS_ALARM are false; a missing column gives null and fails.
            for (String flag : flags)
                assertEquals(flag.equals(flags[i]), values.getAsBoolean(flag));
        }
    }

    @Test
    public void aTrackWhoseAudioCannotBeReadEndsInError() throws Exception
    {
        // Named for a file the asset folder is expected not to hold, so reading its audio fails.
        AudioItem missing = new AudioItem("missing.mp3", "Missing", "", AudioItem.Source.ASSET);
        Intent done = set(missing, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(PREFIX + "ERROR", done.getAction());
        // Only the message's presence is checked, not its wording.
        assertNotNull(done.getStringExtra(PREFIX + "ERROR_MESSAGE"));
    }
}
