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
 * An {@link IntentService} subclass that loads, expands and saves the current
 * playlist in the background and reports the results through local
 * broadcasts.
 * 
 * Notes on intents used in this service:
 * <ol>
 * <li>LOAD -- Expects the filename of the playlist to load (FILENAME) and the
 * maximum age in milliseconds allowed for the saved playlist
 * (MAX_AGE_MILLISECS). A positive maximum age rejects a playlist that is older
 * than that age.
 * 
 * <li>EXPAND -- Expands the playlist currently in memory with the track data
 * from the string array resources given as extras. If SAVE_AFTER_EXPANDING is
 * set, the expanded playlist is saved under the given filename.
 * 
 * <li>SAVE -- Saves the current in-memory playlist under the provided
 * filename.
 * 
 * <li>CANCEL -- Cancels the running load or expand operation and stops the
 * service.
 * </ol>
 */
public class Audio586399_PlaylistManager extends IntentService {
	// ------------------------------------------------------------------
	// Static variables.
	// ------------------------------------------------------------------

	public static final String ACTION_PREFIX = "com.lorlavio.tflow.Audio586399.PlaylistManager.";

	// Intent extras.
	public static final String FILENAME_EXTRA = "com.lorlavio.tflow.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_EXTRA = "com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID_EXTRA = "com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String PLAYLIST_ID_EXTRA = "com.lorlavio.tflow.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = "com.lorlavio.tflow.PlaylistManager.extra.STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Intent actions.
	public static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	public static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	public static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	public static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

	// Broadcast actions.
	public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX
			+ "broadcast." + "PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX
			+ "broadcast." + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX
			+ "broadcast." + "PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX
			+ "broadcast." + "PLAYLIST_NOT_LOADED";
	public static final String ERROR_ACTION = ACTION_PREFIX + "broadcast."
			+ "ERROR";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This fits in an int, so the product does not overflow.
	 * It applies only when a LOAD intent has no MAX_AGE extra.
	 */
	static final long DEFAULT_MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24; // 1 day

	static final String SHARED_PREFS_KEY = "com.lorlavio.tflow.Audio586399.PlaylistManager";
	static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance. An EXPAND or SAVE handled later works on the
	 * playlist that an earlier LOAD or EXPAND recorded.
	 */
	private static Playlist currentPlaylist;

	// ------------------------------------------------------------------
	// Instance variables.
	// ------------------------------------------------------------------

	private volatile boolean cancelled;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;

	/**
	 * Max age 0 means loadPlaylist accepts a saved playlist of any age. The one-day default
	 * applies only when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(LOAD_ACTION, null, context,
				Audio586399_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. A stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_KEY,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts as saving here and as loading in isLoading, because an expand may end in a
	 * save.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio586399_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio586399_PlaylistManager.currentPlaylist;
	}

	// ------------------------------------------------------------------
	// Constructors.
	// ------------------------------------------------------------------

	public Audio586399_PlaylistManager() {
		super("Audio586399_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	// ------------------------------------------------------------------
	// Service life cycle methods.
	// ------------------------------------------------------------------

	/**
	 * Called when the service is created for the first time.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Get a broadcaster to use for signaling the caller(s).
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is destroyed. Cancels the loader and the
	 * expander if they are still working.
	 */
	@Override
	public void onDestroy() {

		// If the loader is working and not saving, then cancel it.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			// A loader that is saving is never cancelled here, so a save in progress is not
			// interrupted by destroy.
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// If the expander is working, then cancel it.
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * A CANCEL intent cancels the loader and the expander and stops this
	 * service before the intent is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches the running
		// operation at once. The cancelled flag is never reset, so any LOAD or EXPAND still queued
		// in this instance ends as cancelled.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf(); // stop service
			}
		}

		// CANCEL is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// ------------------------------------------------------------------
	// IntentService methods.
	// ------------------------------------------------------------------

	/**
	 * Handles the LOAD, EXPAND and SAVE intents. Each operation records its
	 * status in the shared preferences and broadcasts its result or an error.
	 * 
	 * @param intent
	 *            the intent that was used in the start command
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Make sure intent has some actions and data.
		if (intent != null) {

			Playlist playlist = null;

			// The action type determines what data to look for.
			final String action = intent.getAction();
			// The status is written before the filename check, so a request with a bad filename
			// first shows LOADING, then ERROR_LOADING.
			if (LOAD_ACTION.equals(action)) {
				// Clear status before loading.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA,
						DEFAULT_MAX_PLAYLIST_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = this.loadPlaylist(filename, maxAge);

				// Cancellation is tested before success, so a playlist loaded just before the
				// cancel is dropped and never becomes current.
				if (cancelled == true || loader != null && loader.isCancelled() == true
						|| this.expander != null && this.expander.isCancelled() == true) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					this.broadcastModifiedPlaylist(playlist,
							PLAYLIST_LOADED_ACTION, filename);
				} else {
					// The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING. It is still LOADING if the loader failed or was cancelled
					// without an exception.
					final Intent notLoaded = new Intent();
					notLoaded.setAction(PLAYLIST_NOT_LOADED_ACTION);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(STATUS_EXTRA, status.name());
					notLoaded.putExtra(FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(notLoaded);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				// Clear status before expanding.
				setStatus(PlaylistStatus.EXPANDING);

				// Without an earlier LOAD, EXPAND or setCurrentPlaylist there is nothing to
				// expand.
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return; // Nothing to expand.
				}
				// The id is kept because playlist is replaced by the expanded copy or null below,
				// and the error broadcasts still need it.
				final String playlistId = playlist.id;

				// Get the resources for the expanded playlist.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA,
						0);
				final int titlesResId = intent.getIntExtra(
						TITLES_RES_ID_EXTRA, 0);
				final int descsResId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int typesResId = intent.getIntExtra(
						TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null filename passes this test. savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
								false);

				Resources r = null;
				if (cancelled == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else if (playlist == null
						|| ((r = getResources()) == null)) {
					playlist = null;
				} else {
					// The builder is kept in a field so onStartCommand and onDestroy can cancel it
					// while tracks are built. It starts from the old id and name and copies the
					// other header fields.
					this.expander = new Playlist.PlaylistBuilder(playlist.id,
							playlist.name);
					if (this.expander != null) {
						final String[] files = r.getStringArray(filesResId);
						final String[] titles = r.getStringArray(titlesResId);
						final String[] descs = r.getStringArray(descsResId);
						final String[] types = r.getStringArray(typesResId);

						final Playlist.PlaylistBuilder builder = this.expander;
						builder.title = playlist.title;
						builder.description = playlist.description;
						builder.category = playlist.category;
						builder.type = playlist.type;
						builder.addTracks(playlist);
						playlist = builder
								.addTracks(files, titles, descs, types)
								.build();
					} else {
						playlist = null;
					}
				}

				// This is checked after build, so a cancel arriving during tracks() discards the
				// result.
				if (this.expander != null && this.expander.isCancelled() == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// Expanding was successful. Update status.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					// This call makes the expanded playlist current.
					this.broadcastModifiedPlaylist(playlist,
							PLAYLIST_EXPANDED_ACTION, null);
					// The save follows the broadcast, so listeners get EXPANDED before SAVED or an
					// error.
					if (save) {
						this.savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				playlist = currentPlaylist;
				this.savePlaylist(playlist, filename);
				// The broadcast occurs in the above method.
			} else if (CANCEL_ACTION.equals(action)) {
				// Do nothing.
			}
		}
	}

	// ------------------------------------------------------------------
	// Load and save methods.
	// ------------------------------------------------------------------

	/**
	 * Loads a playlist from disk.
	 * 
	 * @param filename
	 *            the name of the file that holds the playlist
	 * @param maxPlaylistAge
	 *            the maximum age in milliseconds of the saved playlist; a
	 *            value of zero or less accepts any age
	 * @return the loaded playlist, or null if it could not be loaded or is
	 *         too old
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxPlaylistAge) {

		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the load duration is not counted in the
				// age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				// Nothing is set here, so the status stays LOADING and null is returned.
				if (loader.isCancelled() == true || loader.isFailed() == true) {
					// Loading was either cancelled or failed.
				} else {
					// Reject the saved playlist if it is too old.
					if (maxPlaylistAge > 0) {
						final long savedAt = loader.timestamp;
						// Negative ages, from a savedAt in the future, are rejected too. Example:
						// a limit of 86,400,000 and a save 25 hours ago gives an age of
						// 90,000,000, so the playlist is STALE.
						final long age = (now - savedAt);
						if (age < 0 || age > maxPlaylistAge) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// The playlist does not become current here. The caller does that through
					// broadcastModifiedPlaylist.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to disk.
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param filename
	 *            the name of the file in which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means a later onDestroy sees this loader. The SAVING status
		// keeps onDestroy from cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FILENAME_EXTRA, filename);
			broadcaster.sendBroadcast(intent);
			// Returning on success means only the catch falls through to the failure signal below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Signal failure.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_KEY,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	// ------------------------------------------------------------------
	// Broadcast methods.
	// ------------------------------------------------------------------

	private void broadcastModifiedPlaylist(final Playlist playlist,
			final String action, final String filename) {

		// Broadcast playlist ready message.
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Only a successful LOAD or EXPAND reaches here, so failures never replace the current
			// playlist.
			currentPlaylist = playlist; // record current playlist
			if (filename != null) {
				intent.putExtra(FILENAME_EXTRA, filename);
			}
			intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Callers set the status before calling this, so the broadcast carries the failed step.
		intent.putExtra(STATUS_EXTRA, status.name());

		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
