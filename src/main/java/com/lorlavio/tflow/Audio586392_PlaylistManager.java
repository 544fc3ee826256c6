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

/**
 * An {@link android.app.IntentService} subclass for handling <code>Playlist</code> instances
 * and their persistence in asynchronous tasks on a worker thread, outside the context of
 * the user interface.
 */
public class Audio586392_PlaylistManager extends IntentService {
    /**
     * Broadcast actions and intent actions share this namespace; extra keys use EXTRA_PREFIX,
     * which is separate from it.
     */
    private static final String PREFIX = "com.lorlavio.tflow.Audio586392.PlaylistManager." ;

    /**
     * Name of the private preferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFERENCES_KEY = "com.lorlavio.tflow.Audio586392.PlaylistManager" ;
    private static final String STATUS_KEY = "STATUS" ;

    private static final String ACTION_PREFIX = PREFIX + "action." ;

    private static final String EXTRA_PREFIX = "com.lorlavio.tflow.PlaylistManager.extra." ;
    
    // IntentService actions
    /** 
     * An intent action for <code>Intent</code> to instruct this IntentService component to load a playlist.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD" ;

    /**
     * An intent action for <code>Intent</code> to instruct this IntentService component to save a playlist.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE" ;
    
    /**
     * An intent action for <code>Intent</code> to instruct this IntentService component to expand a playlist.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND" ;
    
    /** An intent action for <code>Intent</code> to immediately cancel all IntentService
     * tasks that are in progress. Launching a new IntentService component with this action will
     * result in this IntentService instance destroying itself after canceling an ongoing task.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL" ;

    // Extra fields for ACTION_LOAD
    /**
     * An extra field for an intent action <code>ACTION_LOAD</code>.  Optional, specified as a
     * <code>long</code>.   If the stored playlist is older than the amount of milliseconds
     * specified in this field, it is treated as stale and not loaded.
     * A value of zero or less disables this check.
     * Default value is the equivalent of 24 hours
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS" ;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int arithmetic before widening to
     * long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000 ;

    /**
     * An extra field for intent actions and broadcasts, specified as a
     * <code>String</code>.  The file name of a playlist file.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // Extra fields for ACTION_EXPAND
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID" ;
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID" ;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID" ;
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID" ;
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ;

    // Broadcast intent constants for ACTION_LOAD
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED" ;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED" ;

    /**
     * An extra field for intent broadcasts <code>BROADCAST_PLAYLIST_NOT_LOADED</code> and
     * <code>BROADCAST_ERROR</code>.
     * Specified as a <code>String</code>, the name of a <code>PlaylistStatus</code>.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS" ;
 
    // Broadcast intent constants for ACTION_SAVE
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED" ;
    
    // Broadcast intent constants for ACTION_EXPAND
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED" ;

    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR" ;

    // Extra fields for broadcast intents
    /**
     * An extra field for intent broadcasts.
     * Specified as a <code>String</code>, the id of the playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID" ;

    /**
     * Builds an explicit load request for this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio586392_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, so a load started through this helper never ends as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     * It is shared within the process and is not persisted.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio586392_PlaylistManager() {
        super("Audio586392_PlaylistManager");
    }

    /**
     * Reads the status persisted by setStatus, so callers see it whether or not the service is
     * running. Without a stored value it returns UNKNOWN. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final PlaylistStatus DEFAULT_STAUS = PlaylistStatus.UNKNOWN ;

        PlaylistStatus status = DEFAULT_STAUS ;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, DEFAULT_STAUS.name())) ;
            }
        }
        return status ;
    }

    public static String getPrefix() { return PREFIX ; }

    /** Sets the current playlist. */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio586392_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist ;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING ;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper) ;
        // EXPANDING counts as loading because an expand replaces the current playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper) ;
        // EXPANDING counts as saving because an expand may save afterwards.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts from this service stay within the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cleanup any resources
     */
    @Override
    public void onDestroy() {
        // Cancel any tasks that are executing
        if (status != PlaylistStatus.SAVING) {
            // While a save is in progress the loader is doing the writing, so it is not cancelled
            // here; only the expander is.
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means 24 hours; zero or less skips the age check.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                Playlist playlist = null;
                // Null and empty names are rejected before any file access, with ERROR_LOADING
                // broadcast as an error.
                if (filename != null && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after the load returns, so a cancelled request reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return ;
                }

                // EXTRA_STATUS carries whatever status loadPlaylist left behind, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    if (filename != null) {
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                    }
                    broadcastManager.sendBroadcast(notLoaded);
                } else {
                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers can fetch it
                        // with getCurrentPlaylist.
                        Audio586392_PlaylistManager.currentPlaylist = playlist;
                        if (filename != null) {
                            loaded.putExtra(EXTRA_FILENAME, filename);
                        }
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or setCurrentPlaylist.
                // Without one, ERROR_EXPANDING is broadcast with no id.
                Playlist playlist = Audio586392_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // All four ids must be supplied: with the default of 0, getStringArray throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty name turns saving off. A null name still passes here, but
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources() ;
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.link = playlist.link;
                                playlistExpander.imageUrl = playlist.imageUrl;

                                playlistExpander.addTracks(playlist);
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder may be cancelled from the main thread while addTracks or build
                    // runs, so this check comes after building.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return ;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is switched to the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio586392_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return ;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves currentPlaylist. If it is null or the file name is missing or empty,
                // ERROR_SAVING is broadcast.
                savePlaylist(Audio586392_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME)) ;

                return ;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation already took effect in onStartCommand; here the queued intent only
                // has to be consumed.
                return ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // running task at once instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Preconditions: a non-null playlist and a non-empty file name. Invalid arguments and
     * IOException both end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && ! "".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // SAVED is set and broadcast only after save returns without throwing.
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_PLAYLIST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(saved);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else return ;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * getStatus sees the new value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the file is missing, fails, is cancelled or is stale; the status records
     * which of these happened, except after cancel or failure, which leave it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Age is measured from the moment before opening. Example: with a max age of
                // 86,400,000 and a file modified 25 h earlier, the age is 90,000,000, so the file
                // is STALE.
                long loadStartTimeInMs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) return null ;
                long ageOfFile = loadStartTimeInMs - playlistLoader.timestamp;
                // A negative age means the file's modification time is later than now; that is
                // also treated as stale.
                if (maxAgeInMs > 0 &&  ( ageOfFile < 0 || ageOfFile > maxAgeInMs) ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified before the LOADED broadcast is sent.
                AudioService.onPlaylistLoaded(playlist) ;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The current status name is always included; the file name and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID,  playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

}
