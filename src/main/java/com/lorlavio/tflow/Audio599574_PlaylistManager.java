/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks a path by the intent
 * action. LOAD reads a file through a PlaylistLoader and may reject it as too old. EXPAND appends
 * tracks from string-array resources to the in-memory playlist with a PlaylistBuilder, and SAVE
 * writes that playlist to a file. The static currentPlaylist is the shared result that EXPAND and
 * SAVE read and that LOAD and EXPAND replace; every status change is also written to shared
 * preferences, so the static isLoading, isExpanding and isSaving checks work from any context.
 */
package com.lorlavio.tflow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599574_PlaylistManager extends IntentService {

    /**
     * Action strings include the Audio599574 segment while the extra keys below do not, so
     * receivers must match actions and extras against different prefixes; getActionPrefix exposes
     * this one.
     */
    protected static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.lorlavio.tflow.Audio599574" + ".PlaylistManager.";
    // extras use a prefix without the "Audio599574" part
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.lorlavio.tflow.PlaylistManager.";
    // accepted actions for intent
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    // actions that are broadcast following intents
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a LOAD returns no playlist, carrying in EXTRA_STATUS the status that explains why.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";

    /**
     * Error broadcasts always carry EXTRA_STATUS; the filename and playlist id are added only when
     * they are known.
     */
    private static final String ACTION_BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX +
            "broadcast.ERROR";

    protected static final String EXTRA_FILENAME =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
    protected static final String EXTRA_STATUS =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Read as a long; zero or a negative value turns off the age check in loadPlaylist.
     */
    private static final String LOAD_EXTRA_MAX_AGE_MILLISECS =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the EXPAND intent also carries a filename that is not the empty string.
     */
    private static final String EXPAND_EXTRA_SAVE_AFTER_EXPANDING =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Each of these four keys must hold the id of a string-array resource; a missing one is read
     * as 0.
     */
    private static final String EXPAND_EXTRA_FILES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXPAND_EXTRA_TITLES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXPAND_EXTRA_DESCRIPTIONS_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXPAND_EXTRA_TRACK_TYPES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // stores the status of the playlist manager's work
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.lorlavio.tflow.Audio599574.PlaylistManager";
    /**
     * Key under which setStatus stores the PlaylistStatus name and readStatus parses it back.
     */
    private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single intent and is read and replaced by getCurrentPlaylist and
     * setCurrentPlaylist as well as by the LOAD and EXPAND branches.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and only ever set to true, so any later LOAD or
     * EXPAND handled by this same instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcaster;

    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can reach whatever loader
     * or builder the worker thread is using; each load, save and expand replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio599574_PlaylistManager() {
        super("Audio599574_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check, so this load accepts a file of any age,
     * unlike a LOAD intent without the extra, which defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio599574_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist or null. A null result leaves status at STALE, NOT_FOUND or
     * ERROR_LOADING, or at the caller's LOADING when the loader reports cancelled or failed. Only
     * on success is FRESH set and AudioService notified.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before the load, so age is measured from when loading started.
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.isFailed()) {
                return playlist;
            }
            long playlistAge = currentTimeMillis - loader.timestamp;

            // Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms before
            // now is older than the limit and becomes STALE; a timestamp in the future gives a
            // negative age and is rejected too.
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, returning UNKNOWN when none is stored; valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
            String statusName = prefs.getString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename fails early with ERROR_SAVING and an
     * error broadcast. Otherwise the playlist is wrapped in a new loader for writing, and success
     * sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader field is replaced, so onDestroy, which skips cancelling
        // the loader while status is SAVING, leaves this write running.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio599574_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio599574_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio599574_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * EXPANDING counts as loading here and also counts as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING ||
                readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.SAVING ||
                readStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is marked cancelled unless a save is in progress; a pending or
     * running builder is always cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. The LOAD, EXPAND and SAVE branches each set
     * an in-progress status first and end with either a result broadcast or an error broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        Playlist playlist;

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillis =
                    intent.getLongExtra(LOAD_EXTRA_MAX_AGE_MILLISECS,
                            86400000L);

            // A missing or empty filename fails before any file is touched.
            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loading because a cancel can arrive from the main thread while
            // loadPlaylist runs; a cancelled load is reported as an error, not as NOT_LOADED.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Here status holds the reason that loadPlaylist left behind.
            if (playlist == null) {

                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(Audio599574_PlaylistManager.EXTRA_STATUS, status.name());
                resultIntent.putExtra(Audio599574_PlaylistManager.EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(resultIntent);

                return;
            }

            // put playlist in memory
            if (playlist != null) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the shared playlist that later EXPAND and SAVE intents work on.
                currentPlaylist = playlist;
                resultIntent.putExtra(Audio599574_PlaylistManager.EXTRA_FILENAME, filename);
                resultIntent.putExtra(Audio599574_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(resultIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // load playlist from global shared variable
            Playlist sourcePlaylist = currentPlaylist;

            // EXPAND needs a playlist already placed in memory by an earlier LOAD or by
            // setCurrentPlaylist.
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = sourcePlaylist.id;

            // An id of 0 names no resource, and getStringArray throws Resources.NotFoundException
            // for an id it cannot find, so callers must supply all four.
            int filesResId = intent.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding =
                    !"".equals(filename) &&
                            intent.getBooleanExtra(EXPAND_EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                playlist = null;
                return;
            } else {
                // expand playlist
                Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    // The builder gets the source playlist's id and name here, and its
                    // description, language, category and version below.
                    expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                    if (expander == null) {
                        playlist = null;
                    } else {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.description = sourcePlaylist.description;
                        expander.language = sourcePlaylist.language;
                        expander.category = sourcePlaylist.category;
                        expander.version = sourcePlaylist.version;

                        // The source playlist is passed to the builder first, then the four
                        // resource arrays together.
                        expander.addTracks(sourcePlaylist);
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                    }
                }
            }

            // A cancel that reached the builder while it was building is reported as
            // CANCELLED_EXPANDING, not as an expand error.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist, while the expanded one becomes
                // currentPlaylist below.
                AudioService.onPlaylistExpanded(sourcePlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // put playlist in memory
            if (playlist != null) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                resultIntent.putExtra(Audio599574_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                broadcaster.sendBroadcast(resultIntent);
            }


            // save playlist if requested
            if (saveAfterExpanding) {
                // Runs after the EXPANDED broadcast, so receivers see that before any SAVED or
                // error broadcast for the file.
                savePlaylist(playlist, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is in memory; if nothing was loaded it is null and the save
            // ends with ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }

    }

    /**
     * Runs on the main thread as soon as an intent is started, before the queued intent reaches
     * onHandleIntent, which lets CANCEL reach work already in progress. stopSelf requests that the
     * service stop, and the CANCEL intent is still queued by super and does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
