/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on IntentService's worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus in the volatile
 * field and, by name, in private SharedPreferences, so getStatus and the is* helpers can read it
 * from any Context. The loaded or expanded playlist is kept in a static field exposed through
 * getCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand, which sets flags
 * that the worker checks once its current step returns.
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

public class Audio586388_PlaylistManager extends IntentService {
  /**
   * These volatile fields are written by onHandleIntent on the worker thread and read or changed
   * on the main thread by onStartCommand and onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;    // compat version
  /**
   * loadPlaylist and savePlaylist each replace loader, so it refers to whichever load or save ran
   * last.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;

  /**
   * Being static, it outlives the service instance; only a successful load or expand, or
   * setCurrentPlaylist, replaces it.
   */
  private static Playlist currentPlaylist;

  public Audio586388_PlaylistManager() {
    super("Audio586388_PlaylistManager");
  }


  /**
   * A max age of 0 makes loadPlaylist accept the stored playlist whatever its age.
   */
  static Intent createLoadIntent(Context c, String filename) {
    Intent i = new Intent(getActionPrefix() + "action.LOAD", null, c,
        Audio586388_PlaylistManager.class);
    i.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", filename);
    i.putExtra("com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }


  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);
  }


  @Override
  public int onStartCommand(Intent i, int flags, int startId) {
    // CANCEL is caught here because the worker is busy with the current request. The intent is
    // still passed to super, so it is queued and later reaches onHandleIntent as a no-op.
    if (i != null) {
      String action = i.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(i, flags, startId);
  }


  @Override
  public void onDestroy() {
    // While saving, loader refers to the save, so only a running or pending load is stopped.
    if (this.status != PlaylistStatus.SAVING) {  // never cancel a save
      if (this.loader != null &&
            (this.loader.isRunning() || this.loader.isPending())) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (this.expander != null &&
          (this.expander.isRunning() || this.expander.isPending())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }


  @Override
  protected void onHandleIntent(Intent i) {
    if (i != null) {
      String action = i.getAction();
      String filename;

      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);

        Playlist pl = null;
        filename = i.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME");
        // This default applies only when the extra is absent, since createLoadIntent always sets
        // 0.
        long maxAgeMilliseconds = i.getLongExtra("com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);

        if (filename != null && !"".equals(filename)) {
          pl = this.loadPlaylist(filename, maxAgeMilliseconds);
        } else {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
          return;
        }
        // This check runs after the load returns, so a CANCEL that arrived meanwhile discards any
        // result and currentPlaylist is left as it was.
        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
              (this.expander != null && this.expander.isCancelled())) {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(filename, null);
          return;    // exit immediately
        }
        // pl is null for a stale, missing, unreadable, failed or otherwise unaccepted load. The
        // status extra carries whatever loadPlaylist left, so receivers can tell these apart.
        if (pl != null) {
          if (pl != null) {
            Intent si = new Intent();
            si.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            si.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = pl;
            si.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", filename);
            si.putExtra("com.lorlavio.tflow.PlaylistManager.extra.PLAYLIST_ID", pl.id);
            broadcaster.sendBroadcast(si);
          }
        } else {
          Intent si = new Intent();
          si.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          si.addCategory(Intent.CATEGORY_DEFAULT);
          si.putExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS", this.status.name());
          si.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", filename);
          broadcaster.sendBroadcast(si);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        // Without a current playlist, EXPAND ends in ERROR_EXPANDING with a null playlist id.
        Playlist oldPl = Audio586388_PlaylistManager.currentPlaylist;
        if (oldPl != null) {
          playlistId = oldPl.id;
          int filesResId = i.getIntExtra("com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = i.getIntExtra("com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = i.getIntExtra("com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int tracktypesResId = i.getIntExtra("com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = i.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME");
          // Only an empty filename turns the save off here; savePlaylist rejects a null name with
          // ERROR_SAVING.
          boolean saveAfterExpanding = ("".equals(filename)) ? false :
              i.getBooleanExtra("com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              false);

          Playlist pl = null;

          if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, oldPl.id);
            return;    // exit immediately
          } else if (oldPl != null) {
            Resources res = this.getResources();
            if (res != null) {
              // The builder copies source, options, position, extras and the existing tracks
              // first. The new tracks from the four string arrays are appended after them, and the
              // id and name are kept.
              this.expander = new Playlist.PlaylistBuilder(oldPl.id, oldPl.name);
              if (this.expander != null) {
                String[] newFiles = res.getStringArray(filesResId);
                String[] newTitles = res.getStringArray(titlesResId);
                String[] newDescriptions = res.getStringArray(descriptionsResId);
                String[] newTrackTypes = res.getStringArray(tracktypesResId);
                this.expander.source = oldPl.source;
                this.expander.options = oldPl.options;
                this.expander.position = oldPl.position;
                this.expander.extras = oldPl.extras;
                this.expander.addTracks(oldPl);
                pl = this.expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
              }
            }
          }
          // A CANCEL during building shows up through the builder's flag. The built result is then
          // dropped, and currentPlaylist keeps the old playlist.
          if (this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
            return;    // exit immediately
          }
          if (pl != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist from before the expansion, because
            // currentPlaylist is only replaced below.
            AudioService.onPlaylistExpanded(oldPl);
            if (pl != null) {
              Intent si = new Intent();
              si.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              si.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = pl;
              si.putExtra("com.lorlavio.tflow.PlaylistManager.extra.PLAYLIST_ID", pl.id);
              broadcaster.sendBroadcast(si);
            }
            // The save runs within this same request, after the EXPANDED broadcast, and moves
            // status on to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              this.savePlaylist(pl, filename);
            }
          } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, playlistId);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        this.setStatus(PlaylistStatus.SAVING);
        this.savePlaylist(Audio586388_PlaylistManager.currentPlaylist,
                        i.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME"));
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // cancellation is handled in onStartCommand()
      }
    }
  }


  /**
   * Reads the status stored by setStatus, so it works from any component even when no service
   * instance exists. It returns UNKNOWN when nothing is stored, and the stored string must be a
   * constant name for valueOf.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    SharedPreferences prefs;
    PlaylistStatus ps = PlaylistStatus.UNKNOWN;   // the default
    prefs = cw.getSharedPreferences("com.lorlavio.tflow.Audio586388.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      // the status is saved by its name
      if (prefs.contains("STATUS")) {
        ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return ps;
  }


  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus ps = Audio586388_PlaylistManager.getStatus(cw);
    return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
  }


  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus ps = Audio586388_PlaylistManager.getStatus(cw);
    return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
  }


  static boolean isExpanding(ContextWrapper cw) {
    PlaylistStatus ps = Audio586388_PlaylistManager.getStatus(cw);
    return (ps == PlaylistStatus.EXPANDING);
  }


  /**
   * Every action and broadcast name is this prefix plus a suffix. Extra keys use a separate fixed
   * prefix, so changing this one leaves them untouched.
   */
  public static String getActionPrefix() {
    return "com.lorlavio.tflow.Audio586388.PlaylistManager.";
  }


  // Loads the playlist unless it is older than maxAgeMilliseconds (no limit if <= 0).
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist pl = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // now is taken before loading. Example: a limit of 1000 with a timestamp 1500 ms before
        // now gives age 1500, so STALE and null. A future timestamp gives a negative age, which is
        // also stale unless the limit is off.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (!this.loader.isCancelled() && !this.loader.isFailed()) {
          long age = now - this.loader.timestamp;
          if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
            pl = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(pl);
          } else {
            this.setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException fnfe) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return pl;
  }


  private void savePlaylist(Playlist pl, String filename) {
    if (pl != null && filename != null && !"".equals(filename)) {
      this.setStatus(PlaylistStatus.SAVING);
      // With status already SAVING, onDestroy leaves this loader running.
      this.loader = new Playlist.PlaylistLoader(pl);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        Intent si = new Intent();
        si.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        si.addCategory(Intent.CATEGORY_DEFAULT);
        si.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(si);
        // Success returns here. A bad argument or an IOException falls through to the ERROR_SAVING
        // report below.
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
  }


  static Playlist getCurrentPlaylist() {
    return Audio586388_PlaylistManager.currentPlaylist;
  }


  static void setCurrentPlaylist(Playlist pl) {
    Audio586388_PlaylistManager.currentPlaylist = pl;
  }


  private void setStatus(PlaylistStatus ps) {
    this.status = ps;
    SharedPreferences prefs = this.getSharedPreferences("com.lorlavio.tflow.Audio586388.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("STATUS", ps.name());
        // commit writes synchronously, so the new status is stored before the following step runs.
        ed.commit();
      }
    }
  }


  private void broadcastError(String filename, String playlistId) {
    Intent si = new Intent();
    si.setAction(getActionPrefix() + "broadcast.ERROR");
    si.addCategory(Intent.CATEGORY_DEFAULT);
    // Status is always attached so receivers can tell which step failed; filename and playlist id
    // are added only when non-null.
    si.putExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      si.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      si.putExtra("com.lorlavio.tflow.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(si);
  }
}
