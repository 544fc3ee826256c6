/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next, seek,
 * shuffle and repeat controls, plus per-track menus to share a track, show its info, cache it or
 * set it as a ringtone, notification or alarm sound. The activity binds to AudioService for
 * playback and AudioCacheService for downloads in onStart and unbinds in onStop. While started it
 * listens to local broadcasts from those services and from Audio586390_PlaylistManager. The
 * playlist is either built at once from resource arrays or loaded and expanded by the playlist
 * manager service, which hands the result over through its static current playlist followed by a
 * broadcast. Most UI updates apply only when isPlayingThisPlaylist finds the service's playlist
 * matching the local one. Shuffle and repeat choices persist in shared preferences, and a
 * background task reconciles each row's cache record with the files and the player.
 */
package com.lorlavio.tflow;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter built in refreshPlaylistAdapter receives this activity three times, so row taps
 * arrive in onTrackClick and row long-press menus are built by onCreateTrackMenu.
 */
public class Audio586390 extends AndromoActivity
							implements View.OnClickListener,
										PlaylistAdapter.OnTrackClickListener,
										PlaylistAdapter.OnTrackMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Holds the value from AppInfo.getAccentColor, filled in onCreate while still -1, and is later
	 * passed to AppInfo.getAppName to build fallback share text when no track text is available.
	 */
	int defaultStationName = -1;
	/**
	 * The list shown in the RecyclerView; it is replaced when the playlist manager reports a load
	 * or expansion, and swapped for the service's own instance on connect when the two match, so
	 * both then share one current index.
	 */
	private Playlist playlist;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private static boolean flagEnabled = true;
	private int toolbarColor;
	private boolean playlistExpandable;
	/**
	 * Set when a refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
	 * across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether the refresh menu item is kept; it becomes true only for expandable
	 * playlists, and it is saved and restored with the instance state.
	 */
	private boolean refreshVisible;
	private MenuItem refreshMenuItem;
	/**
	 * When true and no auto-play index is set, the player connection and refreshPlaylistAdapter
	 * start track 0; onCreate resets it to false, and it is cleared again after use.
	 */
	private boolean pendingRefresh;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheApi playbackObserver;
	/**
	 * One checker shared by every instance; isParentReachable asks it about the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * True while the track info dialog (id 2) is open; it is saved so a recreated activity reloads
	 * in the right mode, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The trackInfo strings are the dialog's content; onPrepareDialog shows each section only when
	 * its string is non-empty, and onSaveInstanceState stores every one so the dialog can be
	 * refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The running info lookup, if any; the progress dialog's cancel handler and onDestroy cancel
	 * it, and showTrackInfoDialog clears it once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The track whose info the progress dialog (id 3) is fetching; it is saved as a parcelable,
	 * and a restored value makes onCreate treat the info as still in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as selectors that
	 * requestStoragePermission and onRequestPermissionsResult map to RingtoneManager sound types.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * The request and track held across a permission dialog or the settings screen; -1 in either
	 * means nothing is pending, and every refusal or finish path sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Both tints start as the same ARGB value; applyThemeColors replaces them from the toolbar
	 * theme or the swatch text color.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds if either is set, so a bind still waiting for its connection is
	 * released as well.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * All four row-menu features are switched on here; each flag gates both adding its entry in
	 * onCreateTrackMenu and acting on it in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether the toolbar share item is shown as an action or removed from the options
	 * menu.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blinker tick, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * At most one sync runs at a time: startCacheSync cancels this task before replacing it, and
	 * onStop cancels and drops it.
	 */
	private private_task_SyncCacheTask syncTask;
	/**
	 * Created with the activity on the main thread; dialog work from the info lookups is posted
	 * here so it runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The last text passed to setTrackTitle; it is saved and restored, and comparing it with the
	 * no_track string decides whether later broadcasts may overwrite or blank the title.
	 */
	private String statusText;
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio586390_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// The result comes from the shared ParentChecker, asked about this activity under the
		// "material" key.
		return themeChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent class names from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * Rotation of the default display, recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Handles AudioService broadcasts delivered through LocalBroadcastManager; it is registered in
	 * onStart and removed in onStop, and every broadcast is dropped unless the service is playing
	 * this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			// The state extra must hold the exact name of a PlaybackState constant, since
			// Enum.valueOf throws on a null or unknown name.
			if ("com.lorlavio.tflow.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackState
						= intent.getStringExtra("com.lorlavio.tflow.extra.STATE");
				intent.getIntExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					// Preparing shows the service's title, shows pause, stops the blink and resets
					// the position to 0:00 ahead of the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop clears the cached seek bar, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is blanked on stop unless it is already showing the no_track
						// text, which then stays.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing reloads duration, position and title from the service before the
						// buttons switch to pause.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// While paused the current time flashes until stopTitleBlink or another
						// state stops the blinker.
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// After any state change every row is redrawn, so per-row indicators follow the
				// new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lorlavio.tflow.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the seek bar and the time text to the position extra, 0 when absent;
				// nothing happens while the seek bar is not cached.
				if (seekBar != null) {
					final int pos = intent.getIntExtra("com.lorlavio.tflow.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status;
				final String nowPlayingText = intent.getStringExtra("com.lorlavio.tflow.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track; a stopped service with a real title
				// shown blanks it; otherwise the broadcast text is shown as is.
				if (nowPlayingText == null
						|| nowPlayingText.length() == 0) {
					status = getString(R.string.no_track);
				}
				else {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
					else {
						status = nowPlayingText;
					}
				}
				setTrackTitle(status);
			}
			else if (!"com.lorlavio.tflow.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lorlavio.tflow.broadcast.ERROR".equals(action)) {
				String txt = intent.getStringExtra("com.lorlavio.tflow.extra.ERROR_MESSAGE");
				if (txt == null) {
					return;
				}
				setTrackTitle(txt);
			}
		}
	}
	/**
	 * Registered in onStart with the filter from AudioCacheService.createClientFilter and removed
	 * in onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			// A download started, ended or went away: the rows show it, and a sync brings the
			// records in line with the files.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			startCacheSync();
		}
	}
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * removed in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			// Results of setting a ringtone need no handling here.
		}
	}
	/**
	 * Handles results from Audio586390_PlaylistManager; the new playlist itself comes from the
	 * manager's static getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.lorlavio.tflow.Audio586390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is worked out before the local playlist is replaced, so it compares the
				// service's playlist with the old local one; a service without a playlist counts
				// as a match.
				boolean playlistsMatch = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(playlist)) {
						playlistsMatch = true;
					}
				}
				// The modes come from preferences and are put on the loaded playlist, so a reload
				// keeps the user's shuffle and repeat choices.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loaded = Audio586390_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back to the JSON file through the manager's
					// SAVE action.
					savePlaylist();
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// If the service is paused on this list, the time display resumes blinking.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.lorlavio.tflow.Audio586390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is rebuilt from the resource arrays,
				// which also starts the refresh animation.
				expandPlaylist();
			}
			else if ("com.lorlavio.tflow.Audio586390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsMatch = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(playlist)) {
						playlistsMatch = true;
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expanded = Audio586390_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistsMatch) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					stopRefreshAnimation();
				}
				else {
					stopRefreshAnimation();
				}
			}
			else if (!"com.lorlavio.tflow.Audio586390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lorlavio.tflow.Audio586390.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String strStatus = intent.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS");
				if (strStatus != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	// Brings the service's playlist in line with a newly loaded one and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. A service with no playlist simply gets
		// the new one. If the service's playlist is the local instance, only the playback state is
		// copied. If it is a different list that does not match the new one, the method returns
		// and the service keeps its list. Otherwise the playing track's index is carried over: the
		// old index is kept if it still holds the service's current item, or else the item is
		// looked up in the new list, first by item and then by uri.
		if (audioService != null && newPlaylist != null) {
			final Playlist original = audioService.getPlaylist();
			if (original != null) {
				Playlist.logState();
				if (!original.isSame(playlist)) {
					if (!original.matches(newPlaylist)) {
						return;
					}
					int index = original.currentIndex();
					// Ensure the index points to the track currently playing, whether
					// paused, or playing.
					if (index == -1
							|| !AudioItem.areSame(original.itemAt(index), audioService.getCurrentItem())) {
						// Find the track that is currently playing.
						final AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							// Example: the service is playing a track the old list held at 3 while
							// the old current index points elsewhere; if the new list holds that
							// track at 4, index 4 is chosen and set below.
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								// Fall back to the uri to find the track.
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's state, so paused or playing carries over to
				// the list that replaces it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	// True when the cache service has a file for the given cache path.
	private boolean isCachedFileAvailable(String path) {
		// Resolves the cache path to a file through the cache service and checks that the file
		// exists; no service, a null path or an empty path gives false.
		final AudioCacheService cache = audioCacheService;
		return cache != null
				&& path != null
				&& path.length() > 0
				&& new File(cache.getPath(path)).exists();
	}
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/** Brings the rows' cache records in line with the files and the player, off the main thread. */
	private void startCacheSync() {
		// cancel(true) marks the old task cancelled, and its row loop checks isCancelled before
		// each row, so a stale run stops early and skips its repaint.
		if (syncTask != null)
			syncTask.cancel(true);
		syncTask = new private_task_SyncCacheTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	/**
	 * A raw AsyncTask whose activity field must be set before execute; doInBackground reads the
	 * activity's playlist and services from the worker thread and returns a Boolean telling
	 * whether any record changed.
	 */
	final class private_task_SyncCacheTask extends AsyncTask {
		Audio586390 activity;
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean shouldNotify = false;
			final AudioCacheService cacheService = activity.audioCacheService;
			if (activity.playlist != null
					&& cacheService != null) {
				// Both network checks are read once per run, so every row is judged against the
				// same network state.
				final boolean cacheUsable = NetworkState.canUseCache();
				final boolean connectedToMobile = NetworkState.isConnected();
				if (activity.audioService != null) {
					// When the service's playlist does not match this one, current becomes
					// AudioItem.empty() and the loop sets no playing state.
					final boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
					final AudioItem current;
					if (matches) {
						current = activity.audioService.getCurrentItem();
					}
					else {
						current = AudioItem.empty();
					}
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.itemAt(i);
						if (item == null) {
							continue;
						}
						final String from = item.uri;
						final boolean isCurrent = item.matches(current);
						// Only rows the cache service tracks have records to reconcile; untracked
						// rows can still be marked below if they are the current track.
						if (cacheService.isTracked(from)) {
							final CacheItem cacheItem = cacheService.getItem(from);
							// A kept entry stays kept only while the cache can be used and its file is
							// present.
							if (cacheItem.pinned) {
								if (!(cacheUsable && activity.isCachedFileAvailable(cacheItem.path))) {
									cacheService.setItemFlag(from, false);
									shouldNotify = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download is marked kept while the cache can be used
								// and its file is present; otherwise it goes back to NONE.
								if (cacheUsable && activity.isCachedFileAvailable(cacheItem.path)) {
									cacheService.setItemFlag(from, true);
								}
								else {
									cacheService.setItemStatus(from, CacheItem.CacheState.NONE);
								}
								shouldNotify = true;
							}
							final CacheItem.CacheState state = cacheItem.state;
							// QUEUED rows are queued again while NetworkState.isConnected holds,
							// but only for downloadable, non-live items. A row still marked
							// PLAYING or STREAMING that is not the service's current item is set
							// to STOPPED; for example, after a skip from track 2 to track 3, row 2
							// goes to STOPPED here and row 3 is marked below.
							if (connectedToMobile && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable()
										&& !item.source.isLive()) {
									cacheService.queueDownload(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!matches || !isCurrent)) {
								cacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
								shouldNotify = true;
							}
						}
						// The current row's state follows the service: playing and streaming gives
						// STREAMING, playing otherwise gives PLAYING, paused gives PAUSED, and any
						// other state leaves the record as it is.
						if (matches && isCurrent) {
							final CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								}
								else {
									state = CacheItem.CacheState.PLAYING;
								}
							}
							else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							cacheService.setItemStatus(from, state);
							shouldNotify = true;
						}
					}
				}
				else {
					// Without a playback service only the kept and downloaded checks run; no row
					// gets a playing state.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.itemAt(i);
						if (item == null) {
							continue;
						}
						final String from = item.uri;
						if (cacheService.isTracked(from)) {
							final CacheItem cacheItem = cacheService.getItem(from);
							if (cacheItem.pinned) {
								if (cacheUsable && activity.isCachedFileAvailable(cacheItem.path)) {
									continue;
								}
								cacheService.setItemFlag(from, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheUsable && activity.isCachedFileAvailable(cacheItem.path)) {
									cacheService.setItemFlag(from, true);
								}
								else {
									cacheService.setItemStatus(from, CacheItem.CacheState.NONE);
								}
							}
							shouldNotify = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean tells onPostExecute whether any record changed and the rows need
			// redrawing.
			return new Boolean(shouldNotify);
		}
		@Override
		protected final void onPostExecute(Object result) {
			final Boolean bResult = (Boolean)result;
			// Rows are redrawn only if the task was not cancelled, something changed and the
			// RecyclerView is still set.
			if (!isCancelled() && bResult && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled() {
		}
	}
	private ServiceConnection playerConnection
							   = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service instance comes from the binder's serviceRef; a null from get() leaves
			// audioService null, and the later steps check for that.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// An empty service gets the local playlist without auto-play. A matching service
			// playlist replaces the local one and the adapter, so both sides share one instance
			// and current index, followed by a cache sync.
			if (playlist != null) {
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null
							|| servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else {
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final PlaylistAdapter adapter
									= (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
							startCacheSync();
						}
					}
					// The auto-play index comes from the launching intent's AutoPlayTrack extra;
					// it is used once and reset to -1, so a later reconnect does not start the
					// track again.
					if (autoPlayTrackIndex >= 0) {
						playTrackAt(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						pendingRefresh = false;
					}
					else {
						if (pendingRefresh) {
							playTrackAt(0);
							pendingRefresh = false;
						}
					}
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection
		    				  = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// After binding, the cache service is pointed at its shared data file and this
			// activity's cache file is preloaded before the first sync runs.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio586390_cache.dat");
			startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the observer along with the lost cache connection.
			playbackObserver = null;
		}
	};
	/**
	 * Set both from bindService's return in onStart and on connection; onStop unbinds only while
	 * it is true.
	 */
	private boolean cacheBound;
	/**
	 * Each tick toggles the current time view's visibility, giving the blink shown while paused;
	 * stopTitleBlink stops it and makes the view visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Track index to play once the service is available; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Builds share text from a track. Example: title "Song", album "A", no artist, year "1999"
	 * gives "Song (A, 1999)"; a stream then has " " and its uri appended. With no title the uri
	 * alone is used, and with neither the result is empty.
	 */
	private String buildNowPlayingText(AudioItem from) {
		String text = "";
		if (from != null) {
			String title = from.title;
			if (title != null && title.length() > 0) {
				final String album = from.album;
				final String artist = from.artist;
				final String year = from.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String composed = title + " (";
					if (hasAlbum) {
						composed += album;
						if (hasArtist) {
							composed += ", " + artist;
						}
						if (hasYear) {
							composed += ", " + year;
						}
					}
					else if (hasArtist) {
						composed += artist;
						if (hasYear) {
							composed += ", " + year;
						}
					}
					else if (hasYear) {
						composed += year;
					}
					title = composed + ")";
				}
				if (from.isStream()) {
					text = (title.length() > 0 ? title + " " : title) + from.uri;
				}
				else {
					text = title;
				}
			}
			else {
				final String uri = from.uri;
				if (uri != null && uri.length() > 0) {
					text = from.uri;
				}
			}
		}
		// The text goes through the listening_to format; an empty text gives an empty result.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
	/**
	 * Stores the request and track first, because the dialog and permission callbacks read them
	 * from fields. With the permission already granted, the sound is set at once and the pending
	 * values are cleared; otherwise the system request, preceded by an explanation dialog when
	 * Android asks for a rationale, sends its result to onRequestPermissionsResult under the same
	 * code.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Check if we have write permission.
		int permissionCheck = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission if the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request uses the field, not the parameter, because
										// this runs later from the dialog click.
										ActivityCompat.requestPermissions(
												Audio586390.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm sound types; any other
			// code does nothing.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * in milliseconds; onCreate passes 1000 × 60 × 60 × 24 = 86,400,000 (one day) or 0, and the
	 * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.lorlavio.tflow.Audio586390.PlaylistManager.action.LOAD",
				null, this, Audio586390_PlaylistManager.class);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586390_playlist.json");
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Clears the lookup state, then on the main thread closes the progress dialog (id 3), fills
	 * the dialog fields and opens the track info dialog (id 2).
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					final String key;
					// Stream details are used only when info is non-null and a reference other
					// than TrackInfo2.empty(); the stream title, if any, goes below the item title
					// after two line separators.
					if (info != null
							&& info != TrackInfo2.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// The stream text lists the online or offline status, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						key = getString(
								info.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						key = "";
					}
					trackInfoShoutcast = key;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	/**
	 * SHUFFLE only tints the existing drawable with the active color; SEQUENTIAL and any other
	 * mode reset the shuffle icon and tint it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			switch (mode) {
				case SEQUENTIAL:
					buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					buttonView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					buttonView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
		// Update the playlist first so that the shuffle preference will be remembered.
		// If the playlist shuffle changes, update the service playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Turning shuffle on reorders the local list at once.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's list is shuffled only if it is in a different order from the local one;
		// when both are the same instance, the local shuffle has already reordered it and a second
		// shuffle is skipped.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null
					   		  || !servicePlaylist.isSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// The mode is stored under PLAYLIST_MODE with commit, which writes synchronously, and
		// getShuffleMode reads it back from there.
		final SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	/**
	 * OFF shows the repeat icon inactive, ONE_TRACK shows the repeat-one icon active, ALL_TRACKS
	 * shows the repeat icon active, and any other mode falls back to the inactive repeat icon.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView buttonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			switch (mode) {
				case OFF:
					buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					buttonView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					buttonView.setColorFilter(AttrResolver.resolveColor(this, R.attr.colorPrimary));
					buttonView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					buttonView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Unlike shuffle, the repeat mode is set on the service directly, then on the local list, and
	 * is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	/**
	 * One listener handles both buttons; callers tell OK from Cancel by the which argument, and
	 * the cancel listener covers dismissal by back or outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	/**
	 * Pause is shown only when playing is true and the service holds this playlist; in every other
	 * case play is shown. The buttons are looked up lazily and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisPlaylist = false;
		if (playing) {
			if (isPlayingThisPlaylist()) {
				playingThisPlaylist = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True when url is non-null and differs from lastBadHtml; a null url gives false.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null
				&& !url.equals(lastBadHtml));
	}
	/**
	 * Saved and restored under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedInstance;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio586390_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its
			// layout file.
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}
		buttonView = (ImageButton) findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}
		buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}
		buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}
		// Other methods call recyclerView.getAdapter() without a null check, so the layout must
		// contain this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultStationName == -1) {
			defaultStationName = AppInfo.getAccentColor(this);
		}
		boolean bDownloadTrackInfo = false;
		// Restores track info, the title text and the refresh flags; a track still being looked up
		// also counts as showing info, which changes the load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			bDownloadTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				bDownloadTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		if (intent != null) {
			// A non-negative AutoPlayTrack extra requests that track once a service and playlist
			// are ready; -1 means none.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;
		// If the manager is idle, an expandable playlist is loaded from its saved file, accepted
		// up to one day old, or at age 0 while track info is involved, and the rest arrives by
		// broadcast. Otherwise the list is built from the resource arrays at once. If the manager
		// is busy, the activity waits for its broadcast and only restores the refresh state.
		if (!Audio586390_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio586390_track_types,
					R.array.Audio586390_track_files);
			if (playlistExpandable) {
				// If the playlist is embedded, then it can be updated.
				refreshVisible = true;
				loadPlaylist(!showingTrackInfo
									  && !bDownloadTrackInfo
						    			  ? 1000L * 60 * 60 * 24
						    			  : 0L);
			}
			else {
				// The builder reads files, titles, descriptions and types from four parallel
				// resource arrays, and carries the stored modes and this class name as id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio586390/playlist_1025188_869760_586390";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio586390_track_files,
						R.array.Audio586390_track_titles,
						R.array.Audio586390_track_descriptions,
						R.array.Audio586390_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio586390_track_types,
						R.array.Audio586390_track_files);
				refreshVisible = playlistExpandable;
			}
			if (Audio586390_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the tints from the toolbar theme.
		applyThemeColors(-1);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share appears as a toolbar action with its icon when enabled and is removed otherwise.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a refresh animation requested
		// before the menu existed starts here.
		if (refreshVisible) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Repeat items need a playlist. The two shuffle items are applied but left unhandled, so
		// the superclass also sees them; unhandled items return the superclass's answer.
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share:
				String text = "";
				// Share text prefers the service's title, wrapped in listening_to unless it is
				// no_track, plus the uri for streams. Next comes the local current track. The last
				// choice is the app name from AppInfo.
				if (audioService != null && audioService.hasTrack()) {
					String titleText = audioService.getTrackTitle();
					if (titleText != null
							&& titleText.length() > 0
							&& !titleText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, titleText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.currentIndex() != -1) {
					text = buildNowPlayingText(playlist.currentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultStationName));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					 .show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt, so
				// refreshPlaylistAdapter can scroll back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
			else {
				return true;
			}
		}
		return true;
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// In row menus the group id selects the action and the item id carries the track index; an
		// item id of -1 goes straight to the superclass.
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 set a sound. Without the write-settings grant, the settings screen
			// comes first and onActivityResult then continues with the storage permission.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_RINGTONE, itemId);
					}
					else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
					}
					else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_SET_ALARM_SOUND, itemId);
					}
					else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
					}
				}
				break;
			// Shares the row's text, or the app name fallback; a missing item or playlist shows an
			// error toast instead.
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					int message = -1;
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(itemId);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultStationName));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							message = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						message = R.string.error_no_playlist;
					}
					if (message != -1) {
						Toast.makeText(this, message, Toast.LENGTH_LONG)
								.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Opening progress dialog 3 makes onPrepareDialog start the info lookup for
			// pendingTrackInfoItem.
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.itemAt(itemId);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Downloads the track and plays it when done. The PendingIntent carries the play
			// request with track index, playlist id, manager prefix, title and a pending load
			// intent, so the service can reload the playlist after the download.
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.itemAt(itemId);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.source.isLive()) {
						// Both PendingIntents get fresh request codes from IdGenerator, so they do
						// not replace each other or earlier ones with the same action.
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.lorlavio.tflow.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
						if (list != null) {
							playIntent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_MANAGER_PREFIX",
								Audio586390_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.lorlavio.tflow.extra.TITLE", title);
						}
						Intent loadIntent = Audio586390_PlaylistManager.createLoadIntent(this,
								"Audio586390_playlist.json");
						playIntent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pi != null) {
							// Queue the download and start it when finished.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pi);
							}
							else {
								Intent intent = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", true);
								intent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								 .show();
						}
					}
				}
				break;
			// Queues a download without playing, for downloadable non-live tracks only, through
			// the bound service or a DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					final AudioItem audioItem = playlist.itemAt(itemId);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.itemAt(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the current track of the list the service is playing;
			// other rows are ignored.
			case 16:
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Restarts a track: the current track of the playing list is sought to 0 and its
			// stored progress reset; for any other row only the stored progress under its key is
			// reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean notifyDataSetChanged = false;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getKey(itemId), 0);
						}
						notifyDataSetChanged = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getKey(itemId), 0);
						notifyDataSetChanged = true;
					}
					if (notifyDataSetChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service or, without one, through a DELETE
			// intent.
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.itemAt(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.lorlavio.tflow.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	@Override public void onCreateTrackMenu(
			ContextMenu menu, int itemIndex) {
		// Nothing is added for an invalid index. Groups here match the cases in
		// onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			final AudioItem item = playlist.itemAt(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				// The ringtone entry is offered only on devices that report a phone type.
				if (isPhoneAvailable()) {
					menu.add(1, itemIndex, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, itemIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, itemIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, itemIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				// Play hands the local playlist to the service and starts at its current index, or
				// 0 without a playlist; nothing happens before the service is connected.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra(
							"com.lorlavio.tflow.extra.TRACK_INDEX",
							playlist != null
									   ? playlist.currentIndex()
									   : 0);
					intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				// With the service on this list the request goes to the service; otherwise only
				// the local cursor moves back and the rows redraw, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							 .show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							 .show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
				// the new state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast each
				// time.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
						break;
				}
				break;
		}
	}
	@Override public void onTrackClick(final int itemIndex) {
		// Negative row indexes are ignored.
		if (itemIndex < 0) {
			return;
		}
		playTrackAt(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override protected void onActivityResult(
			final int requestCode, final int resultCode, final Intent responseData) {
		switch (requestCode) {
			// Back from the write-settings screen: with permission now granted and a request still
			// pending, the storage step continues; otherwise the pending request is dropped.
			case REQUEST_WRITE_SYSTEM_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1
							&& pendingTrackIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, responseData);
	}
	private void setTrackAsSound(int index, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid index, a non-live
		// track, and a phone for ringtones. Each failure shows its own toast, and only when all
		// pass is SetRingtoneService started with the item, the playlist folder and the sound
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.itemAt(index);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG)
							 .show();
						return;
					}
					if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
							 .show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.lorlavio.tflow.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					 .show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				 .show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG)
			 .show();
	}
	private void setTotalTimeText(String text) {
		// The view is looked up once and kept.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	private void applyThemeColors(int color) {
		// -1 derives the active tint from the toolbar theme's text color; if that theme attribute
		// is unset, the previous active tint stays. The inactive tint is the theme's secondary
		// text color based on the active one, or equals it without a theme.
		if (color == -1) {
			final int themeId = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = AttrResolver.getTextColor(AttrResolver.obtainTheme(this, themeId));
				activeTint = color;
			}
		}
		else {
			activeTint = color;
		}
		inactiveTint = activeTint;
		final int themeId = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTint = AttrResolver.getSecondaryTextColor(AttrResolver.obtainTheme(this, themeId), activeTint);
		}
		// Apply tints.
		ImageView view;
		// Controls and text get the active tint; shuffle and repeat start inactive until their
		// update methods retint them.
		view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Sets the local current index, then plays only if the adapter yields an item at that index
	 * and a service reference exists. The service gets the local playlist and a play intent with
	 * the index. Without a live binding the same intent is bound to, and the UI refresh waits for
	 * onServiceConnected.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter
				= (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item
				= (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this,
					audioService.getClass());
			intent.putExtra(
					"com.lorlavio.tflow.extra.TRACK_INDEX",
					index);
			startService(intent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	private void setCurrentTimeText(String s) {
		// The view is looked up once and kept.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}
	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	private String getSoundTypeName(int type) {
		// Only the alarm, ringtone and notification types are accepted; any other type throws, and
		// every caller in this class passes one of the three.
		final String name;
		if (type == RingtoneManager.TYPE_ALARM) {
			name = getString(R.string.alarm_sound);
		}
		else if (type == RingtoneManager.TYPE_RINGTONE) {
			name = getString(R.string.ringtone);
		}
		else if (type == RingtoneManager.TYPE_NOTIFICATION) {
			name = getString(R.string.notification_sound);
		}
		else {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	private void setTrackTitle(String s) {
		// statusText is recorded even when the view is missing, so the text is still saved and
		// restored.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		// Dialog 2 shows track info; its inflated view is kept in trackInfoView so onPrepareDialog
		// and onSaveInstanceState can reach it, and OK or cancel clears showingTrackInfo. Dialog 3
		// is the progress spinner shown during a lookup.
		switch (id) {
			case 2:
								trackInfoView = LayoutInflater.from(this)
															 .inflate(R.layout.
																	 	  audio_track_info,
																	 null);
								d = new android.support.v7.app.AlertDialog.Builder(this)
									.setTitle(R.string.track_info_dialog_title)
									.setView(trackInfoView)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public final void onClick(DialogInterface dlg, int btn) {
											showingTrackInfo = false;
										}
									})
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public final void onCancel(DialogInterface dialog) {
											showingTrackInfo = false;
										}
									})
									.create();
								break;
			case 3: {
								final ProgressDialog progressDialog = new ProgressDialog(this);
								progressDialog.setMessage(getString(R.string.getting_track_info));
								progressDialog.setIndeterminate(true);
								progressDialog.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
					                		public final void onCancel(DialogInterface dialog) {
					                    		// Cancelling the spinner cancels the lookup and
					                    		// removes the dialog only when a task exists.
					                    		if (trackInfoTask != null) {
													trackInfoTask.cancel(true);
													trackInfoTask = null;
													pendingTrackInfoItem = null;
													removeDialog(3);
												}
											}
										});
								d = progressDialog;
								break;
							   }
			default:
								d = super.onCreateDialog(id);
								break;
		}
		return d;
	}
	private void expandPlaylist() {
		// Publishes a playlist carrying only key, load mode, modes and id as the manager's current
		// playlist, then asks the manager to expand it from the four resource arrays and save it
		// to the JSON file; the result arrives as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.lorlavio.tflow.Audio586390.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio586390_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio586390/playlist_1025188_869760_586390";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio586390_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586390_track_files);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586390_track_titles);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586390_track_descriptions);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586390_track_types);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586390_playlist.json");
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on first use and updated afterwards, so the RecyclerView keeps
		// one adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist,
					R.layout.audio_list_row_audio586390));
		}
		else {
			final PlaylistAdapter adapter
					= (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		// The scroll position comes from this activity's own preferences under listIndex, written
		// by saveListPosition.
		final SharedPreferences config = getPreferences(Context.MODE_PRIVATE);
		if (config != null) {
			final int index = config.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Auto-play, or pending play from track 0, starts only if the service is stopped, or
		// paused on another list. Example: with the service paused on this list, index 2 is
		// dropped without playing. Either way the request is used only once.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				// Play a track.
				final boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !matches)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				if (!pendingRefresh) {
					return;
				}
				final boolean matches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !matches)) {
					playTrackAt(0);
				}
			}
			pendingRefresh = false;
		}
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	private SharedPreferences getAppPreferences() {
		// Shuffle and repeat live in this named file, shared by any code that opens the same name,
		// while the list position uses the activity's own getPreferences file.
		return getSharedPreferences("com.lorlavio.tflow.AudioActivity", Context.MODE_PRIVATE);
	}
	private Playlist.RepeatMode getRepeatMode() {
		// The stored name defaults to OFF and must name a RepeatMode constant or valueOf throws;
		// the playlist, service and OFF fallbacks apply only when no preferences object is
		// returned.
		Playlist.RepeatMode mode = null;
		final SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			final String repeatMode
					= preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				}
				else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}
	private Playlist.ShuffleMode getShuffleMode() {
		// The stored name defaults to SEQUENTIAL and must name a ShuffleMode constant or valueOf
		// throws; the other fallbacks apply only when no preferences object is returned.
		Playlist.ShuffleMode mode = null;
		final SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			final String shuffleMode
					= preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}
	private void refreshPlaybackUi() {
		// The seek bar is always looked up fresh because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When this list is playing: the seek bar is enabled with the duration as its maximum,
			// the title is filled only when none or no_track is shown, and a position or duration
			// of -1 shows as 0:00. While playing, the once-a-second updater starts.
			if (audioService != null
					&& isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					final int position = audioService.getPosition();
					String strCurrent;
					if (position != -1) {
						seekBar.setProgress(position);
						strCurrent = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						strCurrent = "0:00";
					}
					setCurrentTimeText(strCurrent);
					String strTotal;
					final int duration = audioService.getDuration();
					if (duration != -1) {
						strTotal = TimeFormatter.format(duration);
					}
					else {
						strTotal = "0:00";
					}
					setTotalTimeText(strTotal);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@SuppressWarnings({"NullableProblems"})
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this list; the
						// time text follows the drag whenever a service exists.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				final boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else {
				// With another list or no service, everything resets: disabled bar, play button,
				// 0:00 times, the no_track title and redrawn rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Re-posts itself on the seek bar every 1000 ms while the service is playing and stops after
	 * the first tick that finds it paused or stopped, or no service or seek bar; a position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			final int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	private void startRefreshAnimation() {
		// With no menu item yet, the request is recorded for onCreateOptionsMenu; with one, its
		// action view is expanded and the flag is cleared.
		refreshAnimating = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}
	private void savePlaylist() {
		// The playlist is published as the manager's current playlist before the SAVE action
		// starts, so the manager saves this list to the JSON file.
		Intent intent = new Intent("com.lorlavio.tflow.Audio586390.PlaylistManager.action.SAVE",
				null, this, Audio586390_PlaylistManager.class);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586390_playlist.json");
		Audio586390_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	private void saveListPosition() {
		if (layoutManager != null) {
			// Uses the first fully visible row, or 0 when none is; the playlist's state name and
			// current index are stored too, all written with a synchronous commit.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			final SharedPreferences config = getPreferences(Context.MODE_PRIVATE);
			if (config != null) {
				final SharedPreferences.Editor editor = config.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	private boolean isPlayingThisPlaylist() {
		// True when the service's playlist matches the local one; it says nothing about whether
		// audio is actually playing.
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so refreshPlaylistAdapter can restore it
		// later.
		saveListPosition();
		retainedInstance = false;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's last status decides: EXPANDED expands again and
		// SAVED reloads a file up to one day old; any other status does nothing.
		if (playlistExpandable) {
			AdHelper.resume();
			final PlaylistStatus status
					= Audio586390_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(1000L * 60 * 60 * 24);
				}
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Stops the blink, cancels any info lookup and drops the service reference before the
		// activity goes.
		blinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	@SuppressWarnings({"ConstantConditions"})
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys must match those read in onCreate; the dialog's scroll position is captured
		// only while it is showing and its view exists.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView
						= trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshVisible);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The player is bound only once per start, since bindRequested blocks a second bind until
		// onStop unbinds. The cache flag takes bindService's result, so a failed bind is retried
		// on the next start.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				final Intent playerIntent
						= new Intent("com.lorlavio.tflow.audio.action.START", null,
								this, AudioService.class);
				playerIntent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
				bindService(playerIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound)
			cacheBound = bindService(new Intent("com.lorlavio.tflow.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and clears the field, so each is registered once per start.
		if (audioCacheServiceReceiver == null) {
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.createClientFilter());
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lorlavio.tflow.broadcast.STATE_CHANGED");
			filter.addAction("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorlavio.tflow.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorlavio.tflow.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorlavio.tflow.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorlavio.tflow.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorlavio.tflow.Audio586390.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorlavio.tflow.Audio586390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorlavio.tflow.Audio586390.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorlavio.tflow.Audio586390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorlavio.tflow.Audio586390.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// The UI is refreshed from whatever service state is known at this point; the player
		// connection refreshes it again when it arrives.
		refreshPlaybackUi();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio586390_PlaylistManager.isSavingOrExpanding(this)) {
			 	savePlaylist();
			}
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinds even when the connection never arrived, so a pending bind is released; the cache
		// service reference is dropped with its binding.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	private void stopTitleBlink() {
		if (blinker != null) {
			// Does nothing until the current time view has been looked up.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the shuffle and repeat submenu items that match the stored modes each time the
		// menu is shown.
		final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			final SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				final MenuItem currentShuffleMode
									 = subMenu.findItem(
									   getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
											 ? R.id.shuffle_mode_off
											 : R.id.shuffle_mode_on);
				if (currentShuffleMode != null) {
					currentShuffleMode.setChecked(true);
				}
			}
		}
		final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			final SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem repeatMenuItem = subMenu.findItem(id);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Fills dialog 2; each section's heading, line and text are shown only when its
				// string is non-empty. The saved scroll offset is applied in a post, after the
				// text is laid out.
				if (showingTrackInfo && trackInfoView != null) {
					final ScrollView scrollView
										   = (ScrollView) trackInfoView.findViewById(
										   		 R.id.scrollview);
					TextView textView;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
												 ? trackInfoTitle
												 : getString(R.string.track_has_no_title));
					}
					View headingView, lineView;
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: {
				// Starts the lookup for dialog 3. Live streams use StreamInfoTask while
				// isNewBadHtml holds and otherwise show empty info at once. Assets are read from a
				// file descriptor, and anything else uses RemoteInfoTask; results reach
				// showTrackInfoDialog through the listeners.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.source.isLive()) {
						if (isNewBadHtml(item.uri)) {
							pendingTrackInfoItem = item;
							final StreamInfoTask.Listener streamInfoListener = new Audio586390TrackListener(this, item);
							final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { item.uri });
							break;
						}
						showTrackInfoDialog(item, TrackInfo2.empty());
						break;
					}
					pendingTrackInfoItem = item;
					final TrackInfoListener listener = new Audio586390TrackInfoListener(this, item);
					if (item.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							final String path;
							String itemPath = item.uri;
							String folder = playlist.folder;
							// A non-empty playlist folder prefixes the asset path; example: folder
							// "music" and uri "a.mp3" give "music/a.mp3".
							if (folder != null
										&& !"".equals(folder)) {
								path = folder + "/" + itemPath;
							}
							else {
								path = itemPath;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio586390ShowInfoRunnable(this, item));
							}
						}
						break;
					}
					final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] { item.uri });
				}
				else {
					// Without a pending item, the spinner is removed in a post so it does not stay
					// on screen.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}
	private boolean isPhoneAvailable() {
		// A missing TelephonyManager counts as available; only a device reporting PHONE_TYPE_NONE
		// counts as having no phone.
		final TelephonyManager phoneService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return phoneService == null
				|| phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Stores the request and track, then on OK opens the system write-settings screen for this
	 * package; onActivityResult picks up code 50 on return, and Cancel or dismissal clears the
	 * pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lorlavio.tflow"));
								startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}
	private boolean canWriteSettings() {
		// Before Android 6.0 (M) there is no runtime grant for writing settings, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[],
													 int[] grantResults) {
		// The track comes from pendingTrackIndex, stored before the request; a denial or an empty
		// result array does nothing.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every code, including codes handed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A bgColor of -1 means no toolbar color; otherwise the controls bar takes it as its
		// background. The text color then sets the tints, with -1 falling back to the theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Retries the content ad in the same layout used in onCreate.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
	}
	@Override
	protected void setContentView() {
		// Supplies the activity's main layout, audio_main.
		setContentView(R.layout.audio_main);
	}
}
