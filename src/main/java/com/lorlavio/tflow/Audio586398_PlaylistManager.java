/*
 * Background service that loads, expands and saves one playlist at a time. Action intents are
 * queued on its single worker thread, and results go back as local broadcasts. Each step records a
 * PlaylistStatus in a field and in shared preferences, so the static queries can read progress
 * without the service instance. Loading reads a file and may reject it as stale. Expanding copies
 * the current playlist, appends tracks from four string-array resources and can then save the
 * result. The result is kept in a static field shared with callers, and a cancel intent is caught
 * on the main thread to stop the running loader or builder.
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

public class Audio586398_PlaylistManager extends IntentService {

	/**
	 * Shared-preferences file holding the status under the key STATUS, written by setStatus and
	 * read by getStatus.
	 */
	private static final String PREFS_NAME = "com.lorlavio.tflow.Audio586398.PlaylistManager";

	private static final String ACTION_LOAD = "com.lorlavio.tflow.Audio586398.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lorlavio.tflow.Audio586398.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lorlavio.tflow.Audio586398.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lorlavio.tflow.Audio586398.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcasts carry EXTRA_STATUS with the status name, so receivers can tell which step
	 * failed.
	 */
	private static final String ACTION_ERROR = "com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.lorlavio.tflow.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lorlavio.tflow.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lorlavio.tflow.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand; nothing in this class resets it, so later intents
	 * handled by the same instance are treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Builds a load intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, unlike the 24-hour default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String thePlaylistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio586398_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, thePlaylistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio586398_PlaylistManager() {
		super("Audio586398_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist, or null when the loader was cancelled or failed, the file is
	 * missing, reading throws, or the file is stale.
	 */
	private Playlist loadPlaylist(String theFilename, long theMaxFileAgeMillisecs) {
		Playlist thePlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long theStartTime = System.currentTimeMillis();
				loader.load(this, theFilename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from the start of the load. For example, with maxAge
					// 86400000 and a timestamp 90000000 ms before start, the age of 90000000
					// exceeds the limit and the status is STALE. A negative age, from a timestamp
					// after the start, is also stale, and a maxAge of 0 or less accepts any age.
					long thePlaylistAge = theStartTime - loader.timestamp;
					if ((theMaxFileAgeMillisecs > 0L) && ((thePlaylistAge < 0L) || (thePlaylistAge > theMaxFileAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						thePlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist or
						// broadcasts.
						AudioService.onPlaylistLoaded(thePlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file reports NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return thePlaylist;
	}

	/**
	 * Get status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Defaults to UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			String theValue = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			theStatus = PlaylistStatus.valueOf(theValue);
		}
		return theStatus;
	}

	/**
	 * Returns the prefix shared by PREFS_NAME and the action and broadcast names.
	 */
	public static String getPrefix() {
		return "com.lorlavio.tflow.Audio586398.PlaylistManager.";
	}

	/**
	 * Static, so it outlives service instances and is shared with callers in the process; it is
	 * replaced after a successful load or expansion and is the input to expand and save.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist thePlaylist) {
		currentPlaylist = thePlaylist;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with the
	 * path; a null playlist, a null or empty path, or an IOException sets ERROR_SAVING and
	 * broadcasts an error.
	 */
	private void savePlaylist(Playlist thePlaylist, String theFilePath) {
		if ((thePlaylist == null) || (theFilePath == null) || "".equals(theFilePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(theFilePath, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader means onStartCommand and onDestroy now act on this save loader, though
		// onDestroy skips cancelling it while status is SAVING.
		loader = new Playlist.PlaylistLoader(thePlaylist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, theFilePath);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast intent
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, theFilePath);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(theFilePath, null);
		}
	}

	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;	// Keep locally so we can include in broadcasts
		// Persists with commit, which writes synchronously, so getStatus called from another
		// component sees the new value as soon as this returns.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("STATUS", theStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Broadcast error.
	 * 
	 * @param theFilename Load or save filename. Null if not applicable.
	 * @param thePlaylistId Id of playlist being expanded. Null if not applicable.
	 */
	private void broadcastError(String theFilename, String thePlaylistId) {
		// Broadcast intent
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status before calling this, because the broadcast reports the
		// current status field.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (theFilename != null) {
			intent.putExtra(EXTRA_FILENAME, theFilename);
		}
		if (thePlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, thePlaylistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus theStatus = getStatus(context);
		return (theStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the persisted status, so they work without the service instance; a status
	 * left by an instance destroyed mid-step stays in place.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus theStatus = getStatus(context);
		return (theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus theStatus = getStatus(context);
		return (theStatus == PlaylistStatus.SAVING) || (theStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any onHandleIntent, so every broadcast in this class
		// can rely on broadcaster being set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On teardown a pending or running load is marked cancelled, but not while status is
		// SAVING.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {				
				// LOADING is recorded first so isLoadingOrExpanding reports progress while the
				// file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: 24 hours
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filenameToLoad == null) || "".equals(filenameToLoad)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameToLoad, null);
				} else {
					final Playlist thePlaylist = loadPlaylist(filenameToLoad, maxAge);
					// The result is dropped as CANCELLED_LOADING when a cancel arrived, when the
					// loader was cancelled, or when the expander left from an earlier expand is
					// cancelled.
					if (!cancelled && ((loader == null) || !loader.isCancelled())) {
						if ((expander == null) || !expander.isCancelled()) {
							if (thePlaylist != null) {
								// Broadcast intent
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on success, and before the
								// broadcast so receivers can read it.
								currentPlaylist = thePlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							} else {
								// Broadcast intent
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still
								// LOADING when the loader failed without throwing.
								broadcastIntent.putExtra(EXTRA_STATUS, status.name());
								broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Ignore result
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filenameToLoad, null);
						}
					} else {
						// Ignore result
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameToLoad, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on a snapshot of currentPlaylist taken once, so a concurrent
				// setCurrentPlaylist does not change the source mid-build.
				final Playlist p = currentPlaylist;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String thePlaylistId = p.id;
				// A missing resource id extra defaults to 0, which getStringArray cannot resolve,
				// so callers must pass all four ids.
				final int trackListResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int trackDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test: with the filename absent and the flag true, a
				// save is attempted and savePlaylist reports ERROR_SAVING.
				final boolean isSaveAfterExpanding = (!"".equals(expandedFilename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					final Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistBuilder(p.id, p.name);
						if (expander != null) {
							final String[] trackNames = r.getStringArray(trackListResID);
							final String[] trackTitles = r.getStringArray(trackTitlesResID);
							final String[] trackDescriptions = r.getStringArray(trackDescriptionsResID);
							final String[] trackTypes = r.getStringArray(trackTypesResID);
							expander.author = p.author;
							expander.imageName = p.imageName;
							expander.description = p.description;
							expander.version = p.version;
							// The original tracks are added before the resource tracks, so the
							// existing order is kept and the new tracks are appended.
							expander.addTracks(p);
							expandedPlaylist = expander
							.addTracks(trackNames, trackTitles, trackDescriptions, trackTypes)
							.build();
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled builder never replaces
				// currentPlaylist even if build returned a playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, thePlaylistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
					if (expandedPlaylist != null) {
						// Broadcast intent
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
					// SAVED or a save error.
					if (isSaveAfterExpanding) {
						savePlaylist(expandedPlaylist, expandedFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, thePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {				
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled, which may come
				// from a load or expansion earlier in the queue.
				final Playlist thePlaylist = currentPlaylist;
				final String theFilePath = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(thePlaylist, theFilePath);
			} else if (ACTION_CANCEL.equals(action)) {				
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, on the main thread as the intent arrives, because the queued
		// onHandleIntent would reach it only after the running work finished.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to super, which queues it; onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

}
