/*
 * Runs each screen's playlist manager service through its load, expand and cancel intents, once
 * for each screen number that screens() returns. setUp finds the manager class by name from the
 * screen number, creates it, and registers a local receiver for its five broadcast actions that
 * adds every intent it gets to broadcasts. handle calls the manager's onHandleIntent by reflection
 * and then idles the main looper, so that queued local broadcasts reach the receiver before the
 * last one is returned. seed finds the manager's static Playlist setter by reflection, so that an
 * expand starts from a chosen playlist. The tests then read back the saved JSON file and the
 * shared preferences.
 */
package com.lorlavio.tflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each of the ten playlist managers, driven as its screen drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix of every extra key. Unlike actions and broadcasts, which take prefix(), extra keys
     * are the same for every screen.
     */
    private static final String EXTRA = "com.lorlavio.tflow.PlaylistManager.extra.";

    /**
     * The name pattern labels each run with its screen number, so a failure shows which manager
     * failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<>();
        // Each number picks the manager class, the resource arrays and the playlist file named
        // Audio followed by that number.
        for (String n : Arrays.asList("586388", "586389", "586390", "586391", "586392", "586393",
                "586394", "586398", "586399", "599574"))
            screens.add(new Object[] {n});
        return screens;
    }

    private final String screen;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver registered in setUp fills this list, and handle clears it before each intent,
     * so it holds only that intent's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Only created. The tests call onHandleIntent themselves through handle instead of starting
     * the service.
     */
    private IntentService manager;
    /**
     * Name of the file the manager saves and loads. intent() puts it as the FILENAME extra on
     * every intent.
     */
    private String file;

    public PlaylistManagerTest(String screen)
    {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception
    {
        AppHost.freshDevice();
        // For screen 586388 this resolves com.lorlavio.tflow.Audio586388_PlaylistManager. If no
        // class has that name, setUp fails with ClassNotFoundException.
        Class<?> type = Class.forName("com.lorlavio.tflow.Audio" + screen + "_PlaylistManager");
        // create() runs onCreate only. No intent is delivered, so nothing is handled until a test
        // calls handle.
        manager = (IntentService) Robolectric.buildService((Class<? extends Service>) type).create().get();
        file = "Audio" + screen + "_playlist.json";
        IntentFilter filter = new IntentFilter();
        // Registers the five broadcast names, for example prefix() plus
        // "broadcast.PLAYLIST_SAVED".
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix() + "broadcast." + b);
        // A filter matches an intent only if it lists every category the intent carries, so this
        // lets through broadcasts that carry DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, which is why handle idles that looper
        // before it reads broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String prefix()
    {
        // For screen 586388 this gives com.lorlavio.tflow.Audio586388.PlaylistManager., with a dot
        // where the class name has an underscore. action. and broadcast. names are added to it.
        return "com.lorlavio.tflow.Audio" + screen + ".PlaylistManager.";
    }

    private Intent intent(String action)
    {
        // An explicit intent aimed at the manager class, whose action is prefix() plus "action."
        // plus the given name.
        return new Intent(prefix() + "action." + action, null, context, manager.getClass())
                .putExtra(EXTRA + "FILENAME", file);
    }

    /** Runs one intent on the manager as its worker thread would, and returns the last broadcast. */
    private Intent handle(Intent intent) throws Exception
    {
        broadcasts.clear();
        // getDeclaredMethod finds onHandleIntent only if the manager class declares it itself. If
        // it is inherited, this throws NoSuchMethodException.
        Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the manager broadcast nothing, which is why the cancel test checks for
        // null before it reads the action.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    /** The static through which the screen hands its manager the seed playlist. */
    private void seed(Playlist playlist) throws Exception
    {
        // Takes the first static method whose name starts with set and whose only parameter is a
        // Playlist. getDeclaredMethods gives no fixed order, so if a class had two such methods,
        // either could be called.
        for (Method m : manager.getClass().getDeclaredMethods())
            if (Modifier.isStatic(m.getModifiers()) && m.getName().startsWith("set")
                    && Arrays.equals(m.getParameterTypes(), new Class<?>[] {Playlist.class}))
            {
                m.setAccessible(true);
                // The receiver is null because the method is static.
                m.invoke(null, playlist);
                return;
            }
        throw new AssertionError("no setter for the current playlist");
    }

    private Intent expand() throws Exception
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The folder key, which comes back as playlist.folder after a load.
        builder.key = "Audio" + screen + "/playlist_1025188_869760_" + screen;
        builder.id = "com.lorlavio.tflow.Audio" + screen;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return expand(builder.build());
    }

    private Intent expand(Playlist current) throws Exception
    {
        // The seed must come before the intent so that the expand starts from this playlist.
        seed(current);
        // Passes the ids of the four arrays. With SAVE_AFTER_EXPANDING set, the last broadcast
        // should be PLAYLIST_SAVED.
        return handle(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", res("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", res("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private int res(String kind)
    {
        // getIdentifier returns 0 if there is no such array. For screen 586388 and kind files, the
        // name is Audio586388_track_files.
        return context.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", context.getPackageName());
    }

    @Test
    public void expandBuildsFromTheResourceArraysSavesAndLoadsBackFresh() throws Exception
    {
        Intent saved = expand();
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertTrue(context.getFileStreamPath(file).exists());

        Intent loaded = handle(intent("LOAD"));
        assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("com.lorlavio.tflow.Audio" + screen, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The status is not in the broadcast, so status() reads it from the manager's shared
        // preferences.
        assertEquals(PlaylistStatus.FRESH.name(), status());

        // Loads the file with a separate PlaylistLoader, not through the service, so the saved
        // items can be checked directly.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, file);
        Playlist playlist = loader.getPlaylist(context);
        String[] files = context.getResources().getStringArray(res("files"));
        assertEquals(files.length, playlist.size());
        assertEquals(files[2], playlist.itemAt(2).uri);
        assertEquals(AudioItem.Source.LIVE, playlist.itemAt(3).source);
        assertEquals("Audio" + screen + "/playlist_1025188_869760_" + screen, playlist.folder);

        // Expanding a playlist that has tracks keeps them ahead of the added ones.
        expand(playlist);
        loader = new Playlist.PlaylistLoader();
        loader.load(context, file);
        Playlist expanded = loader.getPlaylist(context);
        assertEquals(2 * files.length, expanded.size());
        assertEquals(files[2], expanded.itemAt(2).uri);
        assertEquals(files[2], expanded.itemAt(files.length + 2).uri);
    }

    private String status()
    {
        // Returns the STATUS of the first preferences file whose name contains Audio plus the
        // screen number. The .xml ending is removed to get the name that getSharedPreferences
        // expects.
        for (String name : new File(context.getApplicationInfo().dataDir, "shared_prefs").list())
            if (name.contains("Audio" + screen))
                return context.getSharedPreferences(name.replace(".xml", ""), Context.MODE_PRIVATE).getString("STATUS", null);
        return null;
    }

    @Test
    public void aStaleOrMissingFileIsNotLoaded() throws Exception
    {
        // 86400000 ms is 24 hours. No file exists yet, so the status is NOT_FOUND.
        Intent missing = handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals(PlaylistStatus.NOT_FOUND.name(), missing.getStringExtra(EXTRA + "STATUS"));

        expand();
        File saved = context.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Sets savedAt to 25 hours ago, one hour past the 24-hour maximum age, so the next load
        // reports STALE.
        json.put("savedAt", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        Intent stale = handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(EXTRA + "STATUS"));

        // A max age of 0, as createLoadIntent sends, loads it whatever its age.
        assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)).getAction());
    }

    @Test
    public void aCancelEndsTheNextLoadOrExpandAsCancelled() throws Exception
    {
        expand();
        // The cancel goes through onStartCommand, as a started service receives intents, and not
        // through handle. The handled intents after it end with ERROR.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        Intent load = handle(intent("LOAD"));
        assertNotNull(load);
        assertEquals(prefix() + "broadcast.ERROR", load.getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), load.getStringExtra(EXTRA + "STATUS"));

        // This one cancel also ends the expand that follows the load, not only the load.
        Intent expand = expand();
        assertEquals(prefix() + "broadcast.ERROR", expand.getAction());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), expand.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelBeforeTheFirstExpandEndsItAsCancelledOnce() throws Exception
    {
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        Intent expand = expand();
        // Exactly one broadcast means the cancelled expand reports once and no PLAYLIST_SAVED
        // follows it.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), expand.getStringExtra(EXTRA + "STATUS"));
    }
}
