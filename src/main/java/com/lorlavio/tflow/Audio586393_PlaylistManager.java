/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records its PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static readStatus and
 * isLoading/isSaving/isExpanding can query progress from any context. The last loaded or expanded
 * playlist is kept in a static field, so an expand or save request always works on whatever a
 * previous load or expand produced. A cancel request is acted on in onStartCommand on the main
 * thread, before it is queued, so it can interrupt a load or expand already running on the worker.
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

public class Audio586393_PlaylistManager extends IntentService {
  /**
   * Volatile because it is written on the worker thread and read in onDestroy on the main thread;
   * broadcastError copies its current value into error intents.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept as fields so onStartCommand and onDestroy can cancel the loader or builder that the
   * worker thread is using.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Static, so it outlives each service instance and is shared with the static accessors; replaced
   * after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can use
   * it.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Set only by a cancel request in onStartCommand; the load and expand branches check it after
   * their blocking work.
   */
  private volatile boolean cancelled;

  public Audio586393_PlaylistManager() {
    super("Audio586393_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
   * this intent is accepted however old its file is.
   */
  static Intent createLoadIntent(final Context context, final String fileName) {
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio586393_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  /**
   * Returns null unless the load finished, was not cancelled or failed, and passed the age check;
   * in each null case the status is left at STALE, NOT_FOUND, ERROR_LOADING or whatever the loader
   * outcome left.
   */
  private Playlist loadPlaylist(final String filename,
      final long maximumAgeInMilliseconds) {
    Playlist playlist = null;
    PlaylistStatus errorStatus = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        final long loadStartTime = System.currentTimeMillis();

        // Blocking call; onStartCommand() may cancel it from another thread.
        playlistLoader.load(this, filename);

        if (!playlistLoader.isCancelled()
            && !playlistLoader.isFailed()) {
          final long modifiedTimeMillis = playlistLoader.timestamp;
          // Example: a load starting at 10000 ms for a file stamped 4000 ms gives an age of 6000;
          // with a limit of 5000 the playlist is STALE, and a timestamp later than the start also
          // gives a negative age and STALE.
          final long ageTimeMillis = loadStartTime - modifiedTimeMillis;
          if (maximumAgeInMilliseconds > 0
              && (ageTimeMillis < 0 || ageTimeMillis > maximumAgeInMilliseconds)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The playlist service is told of the new playlist before onHandleIntent broadcasts
            // it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
    }
    // Error status is applied after the try block so that one setStatus call covers both exception
    // cases.
    if (errorStatus != null) {
      setStatus(errorStatus);
    }

    return playlist;
  }

  /**
   * The preferences file name is the prefix without its trailing dot; a stored value must match a
   * PlaylistStatus constant name, since valueOf throws otherwise.
   */
  static PlaylistStatus readStatus(final ContextWrapper ctxt) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences settings = ctxt.getSharedPreferences(getPrefix()
        .substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(SP_STATUS)) {
        status = PlaylistStatus.valueOf(settings.getString(SP_STATUS,
            PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  public static String getPrefix() {
    return "com.lorlavio.tflow.Audio586393.PlaylistManager" + ".";
  }

  private static final String SP_STATUS = "STATUS";
  private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

  static void setCurrentPlaylist(final Playlist pl) {
    currentPlaylist = pl;
  }
  
  private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

  private static final String EXTRA_FILES_RES_ID =
      "com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME =
      "com.lorlavio.tflow.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS =
      "com.lorlavio.tflow.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.lorlavio.tflow.PlaylistManager.extra.PLAYLIST_ID";

  private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix()
      + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_LOADED = getPrefix()
      + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = getPrefix()
      + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = getPrefix()
      + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

  private void savePlaylist(final Playlist playlistToProcess,
      final String filename) {
    boolean success = false;
    // A null playlist or a null or empty filename skips the save entirely and ends as ERROR_SAVING
    // with an error broadcast.
    if (playlistToProcess != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlistToProcess);
      if (playlistLoader == null) {
        return;
      }

      try {
        playlistLoader.save(this, filename);
        success = true;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    PlaylistStatus status = null;
    Intent intent = null;
    if (!success) {
      status = PlaylistStatus.ERROR_SAVING;
    } else {
      status = PlaylistStatus.SAVED;
      intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
    }

    // Status is set before the broadcast because broadcastError reads the status field for its
    // STATUS extra.
    setStatus(status);
    if (intent != null) {
      broadcastManager.sendBroadcast(intent);
    } else {
      broadcastError(filename, null);
    }
  }

  /**
   * Uses commit rather than apply so the stored status is written before the worker continues and
   * readStatus in other components sees it.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    final SharedPreferences settings = getSharedPreferences(getPrefix()
        .substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(SP_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename,
      final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status, so it works from any context without a running service instance.
   */
  static boolean isExpanding(final ContextWrapper ctxt) {
    final PlaylistStatus status = readStatus(ctxt);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(final ContextWrapper ctxt) {
    final PlaylistStatus status = readStatus(ctxt);
    // EXPANDING counts as loading here and also as saving in isSaving.
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper ctxt) {
    final PlaylistStatus status = readStatus(ctxt);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is not cancelled here, so stopping the service does not interrupt writing the
    // file.
    if (status != PlaylistStatus.SAVING && playlistLoader != null
        && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null
        && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time; a cancel intent reaches here only after
   * onStartCommand has already handled it.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // defaults to one day
      final long maximumAgeInMilliseconds = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, 86400000L);
      Playlist playlist = null;
      if (filename != null && !"".equals(filename)) {
        // Blocks until the loader finishes or is cancelled from onStartCommand.
        playlist = loadPlaylist(filename, maximumAgeInMilliseconds);
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Cancellation is checked after loading, so a playlist loaded just before a cancel arrived
      // is still discarded.
      if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
          || (playlistExpander != null && playlistExpander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // A null result carries the status left by loadPlaylist, for example STALE or NOT_FOUND, so
      // receivers can tell why nothing was loaded.
      if (playlist == null) {
        final Intent response = new Intent();
        response.setAction(ACTION_PLAYLIST_NOT_LOADED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());
        response.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(response);
      } else {
        if (playlist != null) {
          final Intent response = new Intent();
          response.setAction(ACTION_PLAYLIST_LOADED);
          response.addCategory(Intent.CATEGORY_DEFAULT);
          // The static playlist is replaced before the broadcast, so receivers calling
          // getCurrentPlaylist see the new one.
          currentPlaylist = playlist;
          response.putExtra(EXTRA_FILENAME, filename);
          response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

          broadcastManager.sendBroadcast(response);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      String playlistId = null;
      // Expansion needs a playlist from an earlier load or expand; without one it ends as
      // ERROR_EXPANDING with no playlist id in the error broadcast.
      final Playlist p = currentPlaylist;
      if (p != null) {
        playlistId = p.id;
        // Resource ids default to 0 when the extras are missing, and getStringArray is called with
        // each id as given.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
            0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this check, but savePlaylist then rejects it and reports
        // ERROR_SAVING.
        final boolean shouldSaveAfterExpanding = (!("".equals(filename))
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
  
        if (cancelled) {
          playlist = null;
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, p.id);
          return;
        } else {
          if (p != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // The builder copies the metadata and existing tracks of the current playlist, then
              // appends the tracks from the four resource arrays.
              playlistExpander = new Playlist.PlaylistBuilder(p.id, p.name);
              if (playlistExpander != null) {
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
  
                files = resources.getStringArray(filesResId);
                titles = resources.getStringArray(titlesResId);
                descriptions = resources.getStringArray(descriptionsResId);
                trackTypes = resources.getStringArray(trackTypesResId);
                playlistExpander.creator = p.creator;
                playlistExpander.info = p.info;
                playlistExpander.annotation = p.annotation;
                playlistExpander.image = p.image;
                playlistExpander.addTracks(p);
                playlist = playlistExpander.addTracks(files, titles, descriptions,
                    trackTypes).build();
              }
            }
          }
        }
        // Builder cancellation from onStartCommand takes priority over a built result.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(p);
          if (playlist != null) {
            final Intent response = new Intent();
            response.setAction(ACTION_PLAYLIST_EXPANDED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(response);
          }
          
          // Saving runs after the EXPANDED broadcast, so receivers learn of the expansion before
          // the SAVED or error broadcast from savePlaylist.
          if (shouldSaveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // everything is already handled in onStartCommand()
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }

    // The cancel intent is still passed on and queued; onHandleIntent treats it as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }
}
