/*
 * Runs playlist work off the main thread as an IntentService: load requests read a saved playlist
 * from a file, expand requests rebuild the current playlist with extra tracks taken from
 * string-array resources, and save requests write the current playlist to a file. setStatus keeps
 * progress as a PlaylistStatus both in a field and in private SharedPreferences, so static helpers
 * such as isLoading can read it from any context without a reference to the service. Results reach
 * the UI as local broadcasts carrying the filename, playlist id or status name, and loaded or
 * expanded playlists are also handed to AudioService. The static currentPlaylist is shared between
 * requests, so an expand or save only has something to work on after a load or setCurrentPlaylist
 * has filled it. Cancel requests are acted on in onStartCommand as they arrive, by setting a flag
 * and cancelling the loader and builder, instead of waiting behind queued work.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests
 * in a service on a separate handler thread.
 */
public class Audio586394_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the action names and the broadcast names; getActionPrefix returns it so
     * callers can match both.
     */
    private static final String ACTION_BASE = "com.lorlavio.tflow.Audio586394.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Extra keys use their own prefix, so senders and receivers must use these exact strings;
     * EXTRA_FILENAME is also copied into outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.lorlavio.tflow.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs of string arrays read by an expand request; each falls back to 0 when the extra
     * is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Public so that receivers can build intent filters for each result.
     */
    public static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts, set from the status field
     * at the time of sending.
     */
    private static final String EXTRA_STATUS = "com.lorlavio.tflow.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.lorlavio.tflow.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is stored under PREF_NAME_STATUS as the enum's name and read back with valueOf,
     * so renaming a PlaylistStatus constant makes previously stored values unreadable.
     */
    public static final String PREFS_NAME = "com.lorlavio.tflow.Audio586394.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel request and checked by the worker after loading and
     * before building the expanded playlist.
     */
    private volatile boolean cancelled;

    // broadcaster we use to send update messages to the UI
    private LocalBroadcastManager broadcaster;

    /**
     * The most recent loader, replaced on every load and save; kept in a field so cancel requests
     * and onDestroy can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The most recent builder, replaced on every expand, kept so it can be cancelled from the main
     * thread.
     */
    private volatile Playlist.PlaylistBuilder builder;

    // we'll need a reference to the playlist for saving it to disk if it
    // is expanded, so we'll keep a reference to the currently expanded playlist
    private static Playlist currentPlaylist;

    /**
     * Builds an explicit load intent for this service.
     */
    static Intent createLoadIntent(Context ctx, String filename) {

        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio586394_PlaylistManager.class);

        // set parameters
        i.putExtra(EXTRA_FILENAME, filename);
        // for now, just set it so that we will treat any saved playlist as
        // being fresh, regardless of how long ago it has been created
        long maxAgeMillisecs = 0;
        // A value of 0 switches off the age check, because loadPlaylist only marks a playlist
        // STALE when the maximum age is greater than 0.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

        return (i);
    }

    /**
     * Returns the loaded playlist only when loading neither failed nor was cancelled and the file
     * is fresh enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * with the status left unchanged if the loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist p = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the moment the
                // load started.
                long millisNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // loading was NOT cancelled
                    long difference = millisNow - loader.timestamp;
                    // Example: with a maximum age of 86,400,000 ms (one day) and a stored
                    // timestamp 90,000,000 ms before now, the difference exceeds the limit and the
                    // playlist is STALE; a negative difference, meaning a timestamp in the future,
                    // is treated as stale too.
                    if (maxAgeMillisecs > 0 && (difference < 0 || difference > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // set the playlist
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // let AudioService know it's available
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(p);
    }

    /**
     * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus (ContextWrapper ctx) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = ctx.getSharedPreferences(Audio586394_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(Audio586394_PlaylistManager.PREF_NAME_STATUS)) {
            String s = settings.getString(Audio586394_PlaylistManager.PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return(status);
    }

    public static String getActionPrefix() { return(ACTION_BASE); }

    /**
     * Lets other code supply the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist (Playlist p) {
        currentPlaylist = p;
    }

    /**
     * The parameter hides the static field of the same name; a null playlist or a null or empty
     * filename ends in ERROR_SAVING and an error broadcast, and success ends in SAVED and a saved
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a fresh loader replaces the field, so while status is
            // SAVING, onDestroy leaves this loader alone.
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // send broadcast to let the calling activity know it has been saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

        }
    }

    /**
     * Updates the field and then commits the value synchronously, so readStatus called from
     * another component sees the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_NAME_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is taken from the field, so callers call setStatus before this; the filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        // send broadcast to let the calling activity know that an error
        // has occurred
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() { return(currentPlaylist); }

    /**
     * Status helpers read the stored value, so they answer without a running service instance.
     */
    static boolean isExpanding (ContextWrapper ctx) {
        return(readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading (ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading as well as saving, since an expand may finish with a save.
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving (ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio586394_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio586394_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onHandleIntent call, because every result path sends through
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // can't send a cancel signal in the middle of saving a playlist
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled regardless of status, unlike the loader above.
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation can come from the service flag, the loader or the builder, and any
                // one of them sends the request to the cancelled branch.
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (builder == null || !builder.isCancelled())) {
                    // loading was NOT cancelled
                    if (p != null) {
                        if (p != null) {
                            // set the playlist
                            // send broadcast to let the calling activity know it has arrived
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before broadcasting so that receivers calling
                            // getCurrentPlaylist get this playlist.
                            Audio586394_PlaylistManager.currentPlaylist = p;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // send broadcast to let the calling activity know it could not be loaded
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart from this
                        // status.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist p = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Copying the static field to a local keeps this expand working on one playlist
                // even if setCurrentPlaylist is called meanwhile.
                Playlist current = currentPlaylist;

                // make sure the playlist has at least been loaded
                if (current != null) {
                    String id = current.id;
                    // resource IDs default to 0 if not set
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, whatever the save-after-expanding extra
                    // says.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // make sure a new instance of the builder is created, so we have a clean builder
                            builder = new Playlist.PlaylistBuilder(current.id, current.name);
                            if (builder != null) {
                                // convert arrays from resource IDs to arrays of strings
                                String[] mp3s = r.getStringArray(filesArrayId);
                                String[] titles = r.getStringArray(titlesArrayId);
                                String[] descriptions = r.getStringArray(descriptionsArrayId);
                                String[] trackTypesStrArr = r.getStringArray(trackTypesArrayId);
                                builder.description = current.description;
                                builder.source = current.source;
                                builder.category = current.category;
                                builder.artwork = current.artwork;
                                // The current playlist's tracks are added first and the resource
                                // tracks after them, so the expanded playlist keeps the existing
                                // order and appends new tracks at the end.
                                builder.addTracks(current);
                                p = builder.addTracks(mp3s, titles, descriptions, trackTypesStrArr).build();
                            }
                        }
                    }
                    // A builder cancelled from onStartCommand during build ends here, and no save
                    // follows.
                    if (builder != null && builder.isCancelled()) {
                        // expanding was cancelled - save also won't continue
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // as soon as we have control of it, let AudioService know it
                        // is available
                        AudioService.onPlaylistExpanded(current);

                        if (p != null) {
                            // send broadcast to let the calling activity know it has arrived
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so later save requests write the expanded version.
                            Audio586394_PlaylistManager.currentPlaylist = p;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // if the user has requested that the playlist be saved after being fully expanded,
                        //   save it and use the same filename
                        if (saveAfterExpanding) {
                            // Saving reuses the filename passed with the expand request.
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // flag this as an error so we can report back on a playlist not being found
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No id is sent because no playlist was loaded.
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // flag this so we know that we are processing the save request
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static currentPlaylist holds when the request reaches the
                // worker.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while earlier
        // work is still running; the intent is then passed to super, which queues it as usual.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
