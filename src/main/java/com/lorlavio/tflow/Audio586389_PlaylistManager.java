/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in the status field and in private SharedPreferences, so the static helpers can query
 * progress from any context. A loaded or expanded playlist is kept in the static sharedPlaylist,
 * which SAVE writes out and EXPAND extends. For this reason those two actions need an earlier LOAD
 * or setSharedPlaylist. CANCEL is acted on in onStartCommand by setting flags that the worker
 * checks between steps.
 */
package com.lorlavio.tflow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio586389_PlaylistManager extends IntentService
{
	/**
	 * The string names the worker thread; status starts as UNKNOWN only in memory, since setStatus
	 * is not called here.
	 */
	public Audio586389_PlaylistManager()
	{
		super("Audio586389_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds an explicit LOAD intent; a max age of 0 turns off the staleness check in
	 * loadPlaylist.
	 */
	static Intent createLoadIntent(Context packageContext, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
			(Uri) null, packageContext, Audio586389_PlaylistManager.class);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * Uses a fresh PlaylistLoader held in the loader field, so onStartCommand and onDestroy can
	 * cancel it. Returns null when the load is cancelled, failed, stale, missing or unreadable; a
	 * cancelled or failed load leaves the status unchanged. Only a successful read sets FRESH and
	 * notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long before = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
					return result; // returns null
				// Age is the load start time minus the saved timestamp. For example, with a max
				// age of 86400000, a playlist saved 25 hours earlier gives 90000000 and is STALE;
				// a timestamp in the future gives a negative diff and is also STALE.
				long diff = before - loader.timestamp;
				if ((maxAgeMillis > 0) && (diff < 0 || diff > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE); // Time to reload
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper packageContext)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		// The preferences name is the action prefix without its trailing dot, i.e.
		// com.lorlavio.tflow.Audio586389.PlaylistManager. UNKNOWN is returned when no status has
		// been stored yet.
		SharedPreferences prefs = packageContext.getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return currentStatus;
	}

	/**
	 * Shared prefix for action names and, minus the final dot, for the preferences name;
	 * onHandleIntent and onStartCommand compare against literals that carry this same prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.lorlavio.tflow.Audio586389.PlaylistManager.";
	}

	/**
	 * Sets the playlist that SAVE writes and EXPAND builds on, without needing a LOAD first.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts ERROR without
	 * writing. Otherwise SAVING holds during the write, and success broadcasts PLAYLIST_SAVED with
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here means onDestroy sees this save loader, but it skips cancelling
			// it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// Keeps the status in memory and in SharedPreferences
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus sees the new status before the next
				// step runs.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra tells receivers which stage failed; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper packageContext)
	{
		return (readStatus(packageContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper packageContext)
	{
		PlaylistStatus status = readStatus(packageContext);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper packageContext)
	{
		PlaylistStatus status = readStatus(packageContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here rather than in the constructor, because the service context is only
		// attached by the time onCreate runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left running; in every other state a running or
		// pending loader is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.lorlavio.tflow.Audio586389.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before any file access, so isLoadingOrExpanding already
				// reports true.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default is 86400000 ms, i.e. 24 hours.
				final long maxAgeMilliSecs = intent.getLongExtra("com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over a successful read, so a playlist finished just before
					// CANCEL is discarded. The expander check can also match an expander kept from
					// an earlier EXPAND on the same instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent newintent = new Intent();
							newintent.setAction("com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.PLAYLIST_LOADED");
							newintent.addCategory(Intent.CATEGORY_DEFAULT);
							// sharedPlaylist is replaced before the broadcast, so receivers
							// calling getSharedPlaylist get the new playlist.
							sharedPlaylist = playlist;
							newintent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", filename);
							newintent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(newintent);
						}
					}
					else
					{
						// The STATUS extra says why, e.g. STALE or NOT_FOUND; for a failed load it
						// is still LOADING.
						Intent newintent = new Intent();
						newintent.setAction("com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						newintent.addCategory(Intent.CATEGORY_DEFAULT);
						newintent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS", status.name());
						newintent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(newintent);
					}
				}
			}
			else if ("com.lorlavio.tflow.Audio586389.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String oldPlaylistId = null;
				// Without a shared playlist the branch ends in ERROR_EXPANDING with a null
				// playlist id.
				Playlist oldPlaylist = sharedPlaylist;
				Playlist newPlaylist = null;
				if (oldPlaylist != null)
				{
					oldPlaylistId = oldPlaylist.id;
					final int stringArrayResIdForFiles = intent.getIntExtra("com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID", 0);
					final int stringArrayResIdForTitles = intent.getIntExtra("com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int stringArrayResIdForDescriptions = intent.getIntExtra("com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int stringArrayResIdForStreamTypes = intent.getIntExtra("com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME");
					boolean savePlaylistAfterExpandingNewItems = false;
					// An empty filename becomes null and turns saving off. A missing filename
					// keeps the SAVE_AFTER_EXPANDING flag, and savePlaylist then ends in
					// ERROR_SAVING.
					if ("".equals(filename))
					{
						filename = null;
						savePlaylistAfterExpandingNewItems = false;
					}
					else
						savePlaylistAfterExpandingNewItems = intent.getBooleanExtra("com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", /*defaultValue=*/false);
					// This early return skips all of the status handling below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						newPlaylist = null;
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(stringArrayResIdForFiles);
								String[] titles = res.getStringArray(stringArrayResIdForTitles);
								String[] descriptions = res.getStringArray(stringArrayResIdForDescriptions);
								String[] streams = res.getStringArray(stringArrayResIdForStreamTypes);
								// The old playlist's counters, current item, timestamp and
								// position are copied into the builder. Its tracks are added
								// first, then the four parallel resource arrays.
								expander.nextItemId = oldPlaylist.nextItemId;
								expander.currentItem = oldPlaylist.currentItem;
								expander.timestamp = oldPlaylist.timestamp;
								expander.position = oldPlaylist.position;
								expander.addTracks(oldPlaylist);
								newPlaylist = expander.addTracks(files, titles, descriptions, streams).build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist, before sharedPlaylist is
						// switched to the new one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null)
						{
							Intent newintent = new Intent();
							newintent.setAction("com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newintent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = newPlaylist;
							newintent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(newintent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpandingNewItems)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else if ("com.lorlavio.tflow.Audio586389.PlaylistManager.action.SAVE".equals(action))
			{
				// A null sharedPlaylist or an empty filename ends as ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME");
				savePlaylist(sharedPlaylist, filename);
			}
			else if ("com.lorlavio.tflow.Audio586389.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread when an intent arrives, so CANCEL takes effect while the worker is
	 * still busy. The intent still goes to super and is later queued for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.lorlavio.tflow.Audio586389.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status;

	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so the last loaded or expanded playlist outlives each service instance;
	 * IntentService stops once its queue is empty.
	 */
	private static Playlist sharedPlaylist;
}
