/*
 * Exercises AudioCacheService's downloads, saved state, cancellation, status changes and deletion
 * under Robolectric, against the server that StandInServerProcess keeps running. setUp clears
 * LocalBroadcastManager and the shared cache map, registers a receiver that records each cache and
 * downloader broadcast, and builds one FileDownloader and one AudioCacheService on the shared
 * cache file. Each test calls a cache method, then drive, which idles the main looper, runs
 * started services and polls a condition over the recorded broadcasts or files until it holds or
 * 20 seconds pass. tearDown destroys both services and clears the shared map, so no entries carry
 * into the next test.
 */
package com.lorlavio.tflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Downloads through AudioCacheService, its downloader, loader and saver, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix joined to names such as FROM_URI, FILE, TO_PATH and ERROR_MESSAGE to read broadcast
     * extras.
     */
    private static final String EXTRA = "com.lorlavio.tflow.extra.";
    /**
     * Prefix of AudioCacheService's broadcast actions; setUp joins it to each action name for the
     * filter, and the assertions join it again when searching.
     */
    private static final String CACHE = "com.lorlavio.tflow.AudioCache.broadcast.";
    /**
     * The cache file name given to setCurrentFile and used as the putCacheMap key, the same one
     * AppHost.freshDevice clears.
     */
    private static final String FILE = "audio_cache.dat";
    /**
     * A file the server serves; the first test expects it on disk at 4654 bytes.
     */
    private static final String CHIME = StandInServerProcess.URL + "/files/Audio586388/remote_chime.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every received intent in arrival order, for this test only, since JUnit builds a new
     * instance per test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService cache;
    private FileDownloader downloader;
    /**
     * Raised on each start handed to FileDownloader, so every command gets a distinct id.
     */
    private int startId;
    /**
     * Held in a field so tearDown can unregister the same receiver.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            broadcasts.add(intent);
        }
    };

    @BeforeClass
    public static void server() throws Exception
    {
        StandInServerProcess.ensureRunning();
    }

    @Before
    public void setUp() throws Exception
    {
        // Resets the broadcast manager before registering, so receivers left by earlier tests
        // don't hear this test's broadcasts.
        AppHost.freshDevice();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"})
            filter.addAction(CACHE + b);
        // FileDownloader's own action, counted in the cancel test.
        filter.addAction("com.lorlavio.tflow.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // One FileDownloader for the whole test, so its worker and queue persist; run forwards
        // each of its starts here instead of building a new one.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Runs after the receiver is registered, so broadcasts from the cache service's startup
        // are recorded.
        startCache();
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        cache.onDestroy();
        downloader.onDestroy();
        AudioCacheService.putCacheMap(FILE, null);
    }

    /** The cache service as a screen finds it: bound, with the shared cache file current. */
    private void startCache()
    {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFile(FILE);
        // A condition that is always true makes drive do exactly one pass: idle, run queued
        // starts, idle again.
        drive(() -> true);
    }

    /**
     * Runs what the services started: downloads on the downloader's own worker thread, the
     * loader's and saver's jobs here; delivers the broadcasts, until done holds.
     */
    private void drive(BooleanSupplier done)
    {
        // On timeout the error lists the broadcasts seen, to show how far the flow got.
        long end = System.currentTimeMillis() + 20000;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
                run(started);
            // Idling again delivers the broadcasts the services just sent before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            // Gives the downloader's worker thread time to progress between passes.
            sleep();
        }
        while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out; broadcasts: " + broadcasts);
    }

    private void run(Intent started)
    {
        String name = started.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName()))
        {
            downloader.onStartCommand(started, 0, ++startId);
            return;
        }
        try
        {
            // Any other started service is built fresh with its intent and its protected
            // onHandleIntent is called reflectively on this thread; a failure, including a service
            // that isn't an IntentService, becomes an AssertionError.
            IntentService service = (IntentService) Robolectric.buildService(
                    Class.forName(name).asSubclass(IntentService.class), started).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, started);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    private static void sleep()
    {
        try
        {
            Thread.sleep(30);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    private Intent broadcast(String action, String uri)
    {
        // Matches the uri against either the FROM_URI or the FILE extra; a null uri matches any
        // broadcast of that action, and the first match wins.
        for (Intent b : broadcasts)
            if (b.getAction().equals(action) && (uri == null || uri.equals(b.getStringExtra(EXTRA + "FROM_URI"))
                    || uri.equals(b.getStringExtra(EXTRA + "FILE"))))
                return b;
        return null;
    }

    private int count(String action)
    {
        int n = 0;
        for (Intent b : broadcasts)
            n += b.getAction().equals(action) ? 1 : 0;
        return n;
    }

    private void download(String uri)
    {
        assertTrue(cache.download(uri, false, false, null));
        // Waits for DOWNLOADED or ERROR for this uri, so the helper serves both the success and
        // the failure tests.
        drive(() -> broadcast(CACHE + "DOWNLOADED", uri) != null || broadcast(CACHE + "ERROR", uri) != null);
    }

    @Test
    public void aDownloadIsKeptRecordedAndKnownToTheNextLoad()
    {
        download(CHIME);
        String path = broadcast(CACHE + "DOWNLOADED", CHIME).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(4654, new File(path).length());
        assertEquals(path, cache.getPath(CHIME));
        assertTrue(cache.isCached(CHIME));
        // Waits for SAVED so the cache file is written before the restart below reads it.
        drive(() -> broadcast(CACHE + "SAVED", null) != null);

        // The app starts again: the shared map is gone, the cache file is read back.
        AudioCacheService.putCacheMap(FILE, null);
        cache.onDestroy();
        startCache();
        // The new service reads the cache file back and broadcasts LOADED.
        drive(() -> broadcast(CACHE + "LOADED", null) != null);
        assertTrue(cache.isCached(CHIME));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(CHIME).state);
        // The item's stored path name resolves to the same absolute path as before the restart.
        assertEquals(path, cache.getPath(cache.getItem(CHIME).path));

        // Asked again, it is already there.
        assertTrue(cache.download(CHIME, false, false, null));
        drive(() -> broadcast(CACHE + "ALREADY_IN_CACHE", CHIME) != null);
    }

    @Test
    public void anHtmlPageOrAMissingFileEndsInErrorWithNoFile()
    {
        // The server's root gives an HTML page and the second path a missing file; both must end
        // in ERROR.
        for (String uri : new String[] {StandInServerProcess.URL + "/", StandInServerProcess.URL + "/files/missing.mp3"})
        {
            download(uri);
            Intent error = broadcast(CACHE + "ERROR", uri);
            assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
            // Nothing may be left in the cache directory under the item's file name.
            assertFalse(new File(new AudioCacheMap(null).getDirectory(), cache.getItem(uri).path).isFile());
        }
    }

    @Test
    public void aCancelStopsTheRunningDownloadOnceAndTheQueuedOneStillRuns()
    {
        String large = StandInServerProcess.URL + "/large";
        cache.download(large, false, false, null);
        // Queued behind the large download, to show a cancel doesn't drop it.
        cache.download(CHIME, false, false, null);
        File part = new File(cache.getPath(large) + ".part");
        // Waits until 3 × 1024 × 1024 = 3145728 bytes are in the .part file, so the cancel hits a
        // running download.
        drive(() -> part.length() > 3 * 1024 * 1024);

        cache.cancelDownload(large);
        drive(() -> broadcast(CACHE + "DOWNLOADED", CHIME) != null);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(large).state);
        // Exactly one CANCELLED: the running download, not the queued one.
        assertEquals(1, count("com.lorlavio.tflow.FileDownloader.broadcast.CANCELLED"));
        assertFalse(new File(cache.getPath(large)).exists());
        assertFalse(part.exists());
        assertTrue(cache.isCached(CHIME));
    }

    @Test
    public void aStatusSetAgainIsNoChangeSoAScreensSyncComesToRest()
    {
        cache.setItemStatus(CHIME, CacheItem.CacheState.PLAYING);
        // Setting the same state again must not broadcast, so one STATUS_CHANGE is expected.
        cache.setItemStatus(CHIME, CacheItem.CacheState.PLAYING);
        drive(() -> true);
        assertEquals(1, count(CACHE + "STATUS_CHANGE"));
    }

    @Test
    public void deleteRemovesTheFileAndTheFlag()
    {
        download(CHIME);
        String path = cache.getPath(CHIME);
        assertTrue(cache.deleteCached(CHIME));
        drive(() -> broadcast(CACHE + "DELETED", CHIME) != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(CHIME));
        // After deletion the item stays known but goes back to READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(CHIME).state);
    }
}
