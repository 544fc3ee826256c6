/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as an in-process local broadcast. onHandleIntent sends LOAD to
 * loadPlaylist, EXPAND to a Playlist.PlaylistBuilder fed from string-array resources, and SAVE (or
 * a save after expanding) to savePlaylist. The resulting playlist goes into a static field that
 * other classes read through getCurrentPlaylist. Every status change is persisted to shared
 * preferences, so the static is...Expanding helpers can answer from any context. CANCEL is
 * intercepted on the main thread in onStartCommand, where it sets volatile flags that the worker
 * checks after its long steps.
 */
package com.lorlavio.tflow;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio586391_PlaylistManager extends IntentService
{
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy mark it CANCELLED from the
	 * main thread while the worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the value persisted by setStatus; broadcastError and the not-loaded broadcast send
	 * its name, and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so later LOAD or EXPAND intents handled by
	 * the same service instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared across service instances and with other classes through the accessors; replaced after
	 * a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;	

	public static String getPrefix() { return "com.lorlavio.tflow.Audio586391.PlaylistManager."; }
	/**
	 * Action and broadcast names start with getPrefix(), while the EXTRA keys below use their own
	 * literal prefix, so the two sets never collide.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.lorlavio.tflow.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.lorlavio.tflow.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.lorlavio.tflow.PlaylistManager.extra.PLAYLIST_ID";		

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * These read the persisted status rather than the instance field, so they need no reference to
	 * the service and return the last status written, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) { return PlaylistStatus.EXPANDING == getStatus(contextWrapper); }
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Only builds the explicit intent for this service; the caller must still start the service
	 * with it.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio586391_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}    

	public Audio586391_PlaylistManager()
	{
		super("Audio586391_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is spared: the loader is marked cancelled only when the status is not
		// SAVING, but the expander is cancelled in every case.
		if ( status != PlaylistStatus.SAVING )
		{
			if ( loader != null && ( loader.isPending() || loader.isRunning() ) )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before IntentService queues the intent, so CANCEL
		// takes effect while an earlier intent is still being handled instead of waiting behind
		// it.
		if ( intent != null )
		{
			if ( ACTION_CANCEL.equals(intent.getAction()) )
			{
				cancelled = true;

				if ( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if ( expander != null )
				{
					expander.cancel();
				}
				
				// This service was started to perform a task. We've been told by the
				// Intent given to onStartCommand to quit.
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) )
			{
				setStatus(PlaylistStatus.LOADING);

				// Extract parameters from intent and call business method with individual parameters
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent the limit is 24*60*60*1000 = 86,400,000 ms, one day;
				// createLoadIntent always sends 0, which turns the age check off.
				long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);
				
				// A null name sends the error broadcast without a filename extra.
				if ( fileName == null || "".equals(fileName) )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSeconds);
				// Checked after the blocking load returns, so a cancel arriving mid-load discards
				// whatever was read; the expander test also reacts to an expand cancelled earlier
				// in this instance.
				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
				{
					// user elected to cancel before loading completed
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if ( playlist != null )
				{					
					// Broadcast to interested receivers that the playlist has been loaded successfully
					if ( playlist != null )
					{
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// save the current playlist for later retrieval
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				}
				else
				{
					// broadcast error to receivers
					Intent notLoadedIntent = new Intent();
					// Reached when loadPlaylist returns null; EXTRA_STATUS tells why: STALE,
					// NOT_FOUND, ERROR_LOADING, or still LOADING if the loader reported failure
					// without throwing.
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if ( ACTION_EXPAND.equals(action) )
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand a shell playlist into a fully populated playlist
				Playlist playlist = null;
				// This local shadows the static field, so it keeps pointing at the shell playlist
				// after the static is replaced below.
				Playlist currentPlaylist = getCurrentPlaylist();
				if ( currentPlaylist != null )
				{
					String id = currentPlaylist.id;
					
					// extract parameters from intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing resource id defaults to 0, and that value is passed as it is to
					// getStringArray below.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so a save can still be requested;
					// savePlaylist then reports ERROR_SAVING. An empty filename never triggers a
					// save.
					if ( !"".equals(filename) )
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Catches only a cancel received before building starts; one that arrives
					// during the build is seen through expander.isCancelled below.
					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if ( currentPlaylist != null )
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if ( expander != null )
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.imageUrl = currentPlaylist.imageUrl;
								// The shell's own tracks are added first, then the tracks from the
								// resource arrays.
								expander.addTracks(currentPlaylist);
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ( expander != null && expander.isCancelled() )
					{
						// user elected to cancel the expanding operation. 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					else if ( playlist != null )
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the shell playlist, before the static field is
						// switched to the expanded one.
						AudioService.onPlaylistExpanded(currentPlaylist);
						
						if ( playlist != null )
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// save the current playlist for later retrieval
							Audio586391_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if ( saveAfterExpanding )
						{
							// Saves the expanded playlist, not the shell, and sends its own SAVED
							// or error broadcast after the EXPANDED one.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ( ACTION_SAVE.equals(action) )
			{
				setStatus(PlaylistStatus.SAVING);

				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load or expand left in the static field; when that is
				// null, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ( ACTION_CANCEL.equals(action) )
			{
				// nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the loader neither cancelled nor failed and the file passed the
	 * age test. Each null return leaves a status explaining it, except a loader cancel or failure,
	 * which keeps LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null )
		{
			try
			{
				// The clock is sampled before the load, so time spent reading the file does not
				// count toward its age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				if ( loader.isCancelled() || loader.isFailed() )
				{
					return playlist;
				}
				
				long age = now - loader.timestamp;
				// With a limit of 86,400,000 ms, a file stamped 90,000,000 ms before now is stale,
				// and so is one stamped in the future (negative age); a limit of 0 or less skips
				// both tests.
				if ( maxAgeMilliSeconds > 0 && ( age < 0 || age > maxAgeMilliSeconds ) )
				{						
					// Load is stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears only about fresh loads, and before onHandleIntent sends the
				// LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
				
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader built around it and reports SAVED or
	 * ERROR_SAVING by broadcast. Replacing the loader field means a later cancel targets this
	 * save's loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist); // pass playlist to loader for save operation
		if ( loader == null )
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(savedIntent);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * Returns UNKNOWN until something has been stored; the stored string is the constant name
	 * written by setStatus, which valueOf turns back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lorlavio.tflow.Audio586391.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null )
		{
			if ( prefs.contains("STATUS") )
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));								
			}
		}

		return status;
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.lorlavio.tflow.Audio586391.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null )
		{
 			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}	
	
	/**
	 * Sends the current status field, so callers must call setStatus first, as each caller here
	 * does; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null )
		{	
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null )
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
