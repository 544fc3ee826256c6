/*
 * Drives a screen that lists the tracks of one playlist and plays them through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies. onCreate either builds
 * the playlist straight from resource arrays or asks Audio586392_PlaylistManager to load or expand
 * it. The result arrives as a local broadcast, and PlaylistManagerReceiver then installs it in the
 * field, the adapter and the service. onStart binds both services and registers four local
 * receivers, and onStop saves, cancels the cache sync, unbinds and unregisters them in turn.
 * Player broadcasts only update the UI while the service holds a playlist matching the one shown
 * here. Context-menu actions cover track info dialogs, ringtone setting behind two permission
 * steps, sharing and cache control.
 */
package com.lorlavio.tflow;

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
 * Passes itself to PlaylistAdapter three times: as the Context, the click listener and the menu
 * listener. The rows therefore call back into onTrackClick and onCreateTrackMenu.
 */
public class Audio586392 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
	private static boolean debugEnabled = true;

	/**
	 * Static and shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set only from onToolbarSwatchReady when the foreground colour is not -1; it then becomes the
	 * background of the music controls.
	 */
	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	private ImageButton pauseButton;

	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * Computed by Playlist.isExpandable from the track type and file arrays. When true, the
	 * playlist comes through the manager service and is saved on stop and reloaded on restart;
	 * otherwise it is built in place. It is kept across recreation.
	 */
	private boolean playlistExpandable;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * The service connection or refreshPlaylistAdapter, whichever has both playlist and service
	 * first, consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text given to setTrackTitle. Several paths compare it with R.string.no_track to decide
	 * whether a real title is showing and may be kept or cleared. It is saved and restored with
	 * the instance state.
	 */
	private String statusText;

	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The item whose details dialog 3 is fetching. It is saved under "GettingTrackInfo" so a
	 * recreated activity can resume the fetch, and cleared when the result is shown or the
	 * progress dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	private AudioCacheApi activeTask;

	/**
	 * The fields from here to showingTrackInfo hold the content of info dialog 2. onPrepareDialog
	 * reads them each time it shows the dialog, and onSaveInstanceState writes all of them so the
	 * dialog looks the same after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	/**
	 * -1 until onCreate replaces it with AppInfo.getAccentColor(this); it is then passed to
	 * AppInfo.getAppName when building fallback share text.
	 */
	int fallbackColor = -1;
	private boolean retainingInstance;
	/**
	 * When true, track 0 is played once both the playlist and the service are available, and the
	 * flag is then cleared; onCreate starts it false.
	 */
	private boolean pendingAutoPlay;
	private ImageButton playButton;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Records that the refresh animation was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is there; saved with the instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; set when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;

	// Android 6 permissions
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the track index of a pending ringtone request, while pendingPermissionRequest holds
	 * the menu group 1 to 3. Both fields are set together when a request starts and reset to -1
	 * when it ends, is refused or is cancelled.
	 */
	private int pendingRingtoneType = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and then reused, with its text replaced before each show.
	 */
	private Toast toast = null;
	/**
	 * Both tint colours start from this constant and are overwritten by applyToolbarTheme. The
	 * primary colour tints the transport controls and time texts, and the secondary one tints the
	 * shuffle and repeat indicators when those are off.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBindRequested is set before bindService returns, so onStart does not bind twice. It
	 * also lets onStop unbind a connection that was asked for but has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Comes from the binder's serviceRef in onServiceConnected. It stays null until then and is
	 * dropped in onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	private boolean blinkVisible = false;
	/**
	 * Same requested/bound pair as for the player, here for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * Created with the activity, so runnables posted from info-task callbacks run on the thread
	 * that built the activity before they touch dialogs.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Compared with a live item's uri in isDifferentFromLastHtml. When they are equal, the details
	 * are shown directly and no StreamInfoTask is started. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * The running info fetch. Cancelling progress dialog 3 cancels it, as does onDestroy;
	 * showStreamTrackInfo clears it once a result is shown.
	 */
	TrackInfoTask trackInfoTask;

	// Flashes the current time text while paused.
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time text between visible and invisible, so two runs make one
			// full on/off flash.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * On connect, the activity and the service settle on one playlist and any pending auto-play is
	 * started. If the service already holds a non-empty playlist that matches, the activity adopts
	 * the service's instance. If the service holds none, it is given the activity's playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder whose serviceRef holds the AudioService; any
			// other binder would fail this cast.
			Audio586392.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Audio586392.this.serviceBound = true;
			Audio586392.this.refreshPlaybackUi();

			// A track paused on this same playlist gets the flashing time display straight away,
			// instead of waiting for the next state broadcast.
			if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				resumeBlink();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist playlist2 = audioService.getPlaylist();

				if ((playlist2 != null) && (playlist2.size() != 0)) {
					// A non-empty service playlist that does not match is left alone: neither
					// branch runs, and the service keeps playing its own list.
					if (playlist.matches(playlist2)) {
						// After this the activity and the service share one Playlist object, so
						// current index and shuffle order changes on either side are seen by both.
						playlist = playlist2;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter2 = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter2 != null) {
							adapter2.setPlaylist(playlist2);
						}
						// Rows are re-checked against the cache now that the list object has
						// changed.
						startCacheSync();
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the intent wins over pendingAutoPlay. Both are cleared,
				// so the screen starts playback at most once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder holding the AudioCacheService. Two file names are
			// set up before the first sync so the sync can read cache records.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio586392_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			activeTask = null;
		}

	};

	/**
	 * Refreshes the seek bar and elapsed time, then posts itself again after 1000 ms while the
	 * service reports playing. The loop therefore ends by itself on pause or stop and is restarted
	 * from refreshPlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((audioService == null) || (seekBar == null)) {
				return;
			}

			String progress = null;
			int position = audioService.getPosition();

			// A position of -1 means the player has none; the label then shows "0:00".
			if (position != -1) {
				seekBar.setProgress(position);
				progress = TimeFormatter.format(position);
			}
			else {
				seekBar.setProgress(position);
				progress = "0:00";
			}

			setCurrentTime(progress);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Reconciles cache item states with the files on disk and the player state.
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/** Brings the rows' cache records in line with the files and the player, off the main thread. */
	private void startCacheSync() {
		// Only the newest sync is kept running. A cancelled task's result is ignored in
		// onPostExecute, so an older pass cannot overwrite the rows after a newer one starts.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * A raw AsyncTask whose background pass returns a Boolean telling whether any cache record was
	 * rewritten. owner must be set before execute, because every step reads the activity through
	 * it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio586392 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean)o;

			// The rows are redrawn only when the pass changed something and was not cancelled in
			// the meantime.
			if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean bChanged = false;

			// onStop may clear the field while this runs, so the service is read once.
			AudioCacheService cache = owner.audioCacheService;

			// Without a playlist or a bound cache there is nothing to reconcile, and the pass
			// reports no change.
			if ((owner.playlist != null) && (cache != null)) {
				// Cached files only count as present while the cache can be used. Otherwise every
				// flagged item loses its flag and every DOWNLOADED item is reset to NONE.
				boolean bCacheUsable = NetworkState.canUseCache();
				boolean bOnline = NetworkState.isConnected();

				// With the player bound, the pass also aligns play states; without it, only the
				// file checks below run.
				if (owner.audioService != null) {
					boolean bMatches = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the player is on a different playlist, AudioItem.empty() stands in, so
					// no row here counts as the playing one.
					AudioItem playingItem = bMatches ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int nItems = owner.playlist.size();

					// Cancellation is checked before each row so that onStop or a newer sync can
					// end a long pass early.
					for (int i = 0; (i < nItems) && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.itemAt(i);

						if (item != null) {
							String urlFromPath = item.uri;
							boolean bIsPlayingItem = item.matches(playingItem);

							if (cache.isTracked(urlFromPath)) {
								CacheItem cacheItem = cache.getItem(urlFromPath);

								// A pinned record whose file is gone, or whose cache is unusable,
								// gets setItemFlag(false). In this branch a pinned record still
								// goes through the state checks below.
								if (cacheItem.pinned) {
									boolean bFileExists = bCacheUsable && owner.isCachedFileAvailable(cacheItem.path);

									if (!bFileExists) {
										cache.setItemFlag(urlFromPath, false);
										bChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean bFileExists = bCacheUsable && owner.isCachedFileAvailable(cacheItem.path);

									if (bFileExists) {
										cache.setItemFlag(urlFromPath, true);
									}
									else {
										cache.setItemStatus(urlFromPath, CacheItem.CacheState.NONE);
									}

									bChanged = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;

								// Records left QUEUED are queued again only while online, and only
								// for downloadable items that are not live streams.
								if (bOnline && (itemState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.source.isLive()) {
										cache.queueDownload(item.uri);
									}
								}
								else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) {
									if (!bMatches || !bIsPlayingItem) {
										cache.setItemStatus(urlFromPath, CacheItem.CacheState.STOPPED);
										bChanged = true;
									}
								}
							}

							// The playing row takes its state from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other state skips
							// the row without marking a change.
							if (bMatches && bIsPlayingItem) {
								if (owner.audioService.isPlaying()) {
									cache.setItemStatus(urlFromPath, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else if (owner.audioService.isPaused()) {
									cache.setItemStatus(urlFromPath, CacheItem.CacheState.PAUSED);
								}
								else {
									continue;
								}

								bChanged = true;
							}
						}
					}
				}
				else {
					int nItems = owner.playlist.size();

					for (int i = 0; (i < nItems) && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.itemAt(i);
						if (item != null) {
							String urlFromPath = item.uri;

							if (cache.isTracked(urlFromPath)) {
								CacheItem cacheItem = cache.getItem(urlFromPath);

								if (cacheItem.pinned) {
									boolean bFileExists = bCacheUsable && owner.isCachedFileAvailable(cacheItem.path);

									if (!bFileExists) {
										cache.setItemFlag(urlFromPath, false);
										bChanged = true;
									}

									continue;
								}

								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean bFileExists = bCacheUsable && owner.isCachedFileAvailable(cacheItem.path);

									if (bFileExists) {
										cache.setItemFlag(urlFromPath, true);
									}
									else {
										cache.setItemStatus(urlFromPath, CacheItem.CacheState.NONE);
									}

									bChanged = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}

			return Boolean.valueOf(bChanged);
		}

	}

	/**
	 * Registered in onStart with AudioCacheService.createClientFilter() and unregistered in
	 * onStop, so it only reacts while the activity is started.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A download started, ended or went away: the rows show it, and a sync brings the
			// records in line with the files.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			startCacheSync();
		}
	}

	/**
	 * Turns player broadcasts into UI changes. Registered in onStart for five actions and
	 * unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// The service broadcasts about whatever playlist it holds. Updates are dropped unless
			// that playlist matches this screen's, so another list's state never shows here.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.lorlavio.tflow.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.lorlavio.tflow.extra.STATE");
				intent.getIntExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);

				// stateStr must name a PlaybackState constant; Enum.valueOf throws on any other
				// text and on null.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
				// A new track is loading: the title comes from the service, the time resets to
				// "0:00", and the flashing stops because startBlink stops it.
				case Preparing:
					if (Audio586392.this.audioService != null) {
						Audio586392.this.setTrackTitle(Audio586392.this.audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					startBlink();
					if (Audio586392.this.seekBar != null) {
						Audio586392.this.seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();

					// The title is blanked only when a real title is showing. A null status, or
					// one equal to the no_track text, is left as it is.
					if ((Audio586392.this.statusText == null) || Audio586392.this.statusText.equals(getString(R.string.no_track))) {
						break;
					}

					Audio586392.this.setTrackTitle("");
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					startBlink();
					break;
				// Paused is the one state that restarts the flashing time display.
				case Paused:
					updatePlayPauseButtons(false);
					resumeBlink();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so each row's play state follows the
				// player.
				RecyclerView.Adapter adapter = Audio586392.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lorlavio.tflow.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio586392.this.seekBar != null) {
					// The extra is the new position; it defaults to 0 when absent.
					int position = intent.getIntExtra("com.lorlavio.tflow.extra.SEEK_POSITION", 0);
					Audio586392.this.seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.lorlavio.tflow.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track string. Real text is replaced with "" while the
				// player is stopped and a real title is already showing, which keeps a stopped
				// player's title blank.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (Audio586392.this.audioService != null
						&& Audio586392.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& Audio586392.this.statusText != null && !Audio586392.this.statusText
									.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.lorlavio.tflow.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.lorlavio.tflow.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.lorlavio.tflow.extra.ERROR_MESSAGE");

				// A null error message leaves the current title as it is.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions sent by SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Neither result needs handling here.
			if (!"com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lorlavio.tflow.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the manager service's results for this screen's playlist and installs a loaded or
	 * expanded playlist everywhere it is used.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;

			if ("com.lorlavio.tflow.Audio586392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced. It is true when the service
				// has no playlist, or when the service's playlist matches the one this screen
				// showed until now.
				boolean bPlayerOnSamePlaylist = (Audio586392.this.audioService != null)
						&& ((Audio586392.this.audioService.getPlaylist() == null) || Audio586392.this.audioService.getPlaylist().matches(Audio586392.this.playlist));

				// The saved repeat and shuffle choices are reapplied, so the file's stored modes
				// never override the user's setting.
				Playlist.RepeatMode repeatMode = Audio586392.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio586392.this.getShuffleMode();
				Playlist loadedPlaylist = Audio586392_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service must see the new list before the adapter, so that the
					// current-track index carried over by syncServicePlaylist is in place when the
					// rows are drawn.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();

					// The freshly loaded playlist is written straight back through the manager's
					// SAVE action.
					savePlaylist();

					if (bPlayerOnSamePlaylist) {
						Audio586392.this.audioService.setPlaylist(playlist);
						Audio586392.this.audioService.startIndex = 0;
					}

					// Make sure the time display matches the current track, and blink while paused.
					refreshPlaybackUi();

					if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						resumeBlink();
					}
				}
			}
			else if ("com.lorlavio.tflow.Audio586392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved copy available, the playlist is rebuilt from the resource arrays
				// through EXPAND.
				Audio586392.this.expandPlaylist();
			}
			else if ("com.lorlavio.tflow.Audio586392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean bPlayerOnSamePlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = Audio586392.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio586392.this.getShuffleMode();
				Playlist expandedPlaylist = Audio586392_PlaylistManager.getCurrentPlaylist();

				// Same installation as for a loaded list, except that no save is sent here,
				// because the EXPAND request already asked the manager to save after expanding.
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();

					if (bPlayerOnSamePlaylist) {
						Audio586392.this.audioService.setPlaylist(playlist);
						Audio586392.this.audioService.startIndex = 0;
					}
				}

				// Runs even when the manager had no playlist to give, so the refresh spinner
				// always ends on this broadcast.
				Audio586392.this.stopRefreshAnimation();
			}
			else if ("com.lorlavio.tflow.Audio586392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.lorlavio.tflow.Audio586392.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The status extra must name a PlaylistStatus constant. Only an expansion
					// error needs action, which is ending the refresh spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio586392.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Builds the share text for a track.
	private String buildTrackTitle(AudioItem track) {
		// For example, title "Song", album "Best", no artist and year "1999" give "Song (Best,
		// 1999)", and a stream track then gets a space plus its URL. Without a title the URL alone
		// is used. The text goes through R.string.listening_to; an empty text gives an empty
		// result.
		String trackTitle = "";
		String title;

		if (track != null) {

			title = track.title;

			if ((title != null) && (title.length() > 0)) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// The parts go in the order album, artist, year. For example, title "Song" with
				// artist "Ann" and year "2001" and no album gives "Song (Ann, 2001)", and with
				// only an album "Best" it gives "Song (Best)".
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle = title + " (";

					if (hasAlbum) {
						trackTitle += album;

						if (hasArtist) {
							trackTitle += ", " + artist;
						}

						if (hasYear) {
							trackTitle += ", " + year;
						}
					}
					else if (hasArtist) {
						trackTitle += artist;

						if (hasYear) {
							trackTitle += ", " + year;
						}
					}
					else if (hasYear) {
						trackTitle += year;
					}

					trackTitle += ")";
				}
				else {
					trackTitle = title;
				}

				if (track.isStream()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += track.uri;
				}
			}
			else {
				String url = track.uri;

				if ((url != null) && (url.length() > 0)) {
					trackTitle = track.uri;
				}
			}
		}

		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and a track that is not a live
	 * stream, and shows a toast for each of these that fails. The type must be 1, 2 or 4 as mapped
	 * by getRingtoneTypeLabel. On success SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void setRingtoneFromItem(int trackIndex, int boundServiceRingtoneType) {
		String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.itemAt(trackIndex) : null;

				if (item != null) {
					if (item.source.isLive()) {
						String ringtoneTypeLabel = getRingtoneTypeLabel(boundServiceRingtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel), Toast.LENGTH_LONG).show();
						return;
					}

					// Only type 1 is held back, and only when isNotGsmPhone() is false, meaning
					// the device reports PHONE_TYPE_NONE. For example, an alarm sound (type 4) is
					// always passed on.
					if ((isNotGsmPhone() || (boundServiceRingtoneType != 1))) {
						Intent startRingtoneService = new Intent(this, SetRingtoneService.class);
						startRingtoneService.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_ITEM", item);
						startRingtoneService.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						startRingtoneService.putExtra("com.lorlavio.tflow.SetRingtoneService.RINGTONE_TYPE", boundServiceRingtoneType);
						startService(startRingtoneService);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String ringtoneTypeLabel = getRingtoneTypeLabel(boundServiceRingtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel), Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Maps 1, 2 and 4 to their label strings and throws IllegalArgumentException for any other
	 * value. Callers translate menu group 3 to 4 before calling.
	 */
	private String getRingtoneTypeLabel(int boundServiceRingtoneType) {
		int id;

		switch (boundServiceRingtoneType) {
		case 1: id = R.string.ringtone; break;
		case 2: id = R.string.notification_sound; break;
		case 4: id = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + boundServiceRingtoneType);
		}

		return getString(id);
	}

	private static String getAnalyticsEventName() {
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void setCurrentTime(String currentTime2) {
		// The view is looked up lazily and kept; a missing view turns the call into a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime2);
		}
	}

	private void setTotalTime(String totalTime2) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime2);
		}
	}

	/**
	 * Starts a rebuild of the playlist from the resource arrays in the manager service. It first
	 * installs an empty builder-made playlist with this screen's key and modes as the manager's
	 * current one. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and both end
	 * the refresh spinner started here.
	 */
	private void expandPlaylist() {
		Intent startPlaylistService = new Intent("com.lorlavio.tflow.Audio586392.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio586392_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same key as the resource-built playlist in onCreate, so both paths describe the same
		// playlist.
		builder.key = "Audio586392/playlist_1025188_869760_586392";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio586392_PlaylistManager.setCurrentPlaylist(builder.build());

		startPlaylistService.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586392_track_files);
		startPlaylistService.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586392_track_titles);
		startPlaylistService.putExtra("com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586392_track_descriptions);
		startPlaylistService.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586392_track_types);
		startPlaylistService.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586392_playlist.json");
		// Tells the manager to save right after expanding, which is why the EXPANDED handler sends
		// no save of its own.
		startPlaylistService.putExtra("com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startPlaylistService);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then restarts
	 * the cache sync and scrolls to the "listIndex" saved by savePlaybackState. Finally it runs
	 * any pending auto-play once both the playlist and the service exist.
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio586392);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play only starts a track when the player is stopped, or is paused on another
		// playlist, so a paused track of this list is not restarted. For example, AutoPlayTrack 2
		// while this list is playing plays nothing, but the request is still used up.
		if (((playlist != null) && (audioService != null))) {
			if (autoPlayTrack >= 0) {
				boolean isOnSamePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isOnSamePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (!pendingAutoPlay) {
				return;
			}
			else {
				boolean isOnSamePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isOnSamePlaylist)) {
					playTrack(0);
				}
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * A named preferences file holding the repeat and shuffle modes. getPreferences is the
	 * activity's own file and holds the list position and playback state instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lorlavio.tflow.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The index is an adapter position: the playlist's current index is moved to it and the item
	 * is read back from the adapter. The service then receives the whole playlist and a play
	 * action carrying TRACK_INDEX. Nothing is sent if the adapter has no such item or the service
	 * reference is null.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", index);
			startService(startIntent);
			// Clearing the cached view makes the next refreshPlaybackUi write the service's track
			// title, because its title check treats a null view as "no title shown".
			titleView = null;

			// If the connection dropped, a fresh bind is requested, and the UI update then happens
			// in onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	// Stores the stream statistics shown in the track info dialog.
	private void setStreamTrackInfo(AudioItem track, TrackInfo2 info) {
		String description;

		// The empty-info check is a reference comparison against TrackInfo2.empty(). When real
		// statistics exist, the stream title follows the track title after a blank line. The
		// description is five lines: status, current and unique listeners, peak, maximum and
		// bitrate.
		if ((info != null) && (info != TrackInfo2.empty())) {
			String newLine = System.getProperty("line.separator");

			if (info.getStreamTitle().length() > 0) {
				trackInfoTitle = track.title + newLine + newLine + info.getStreamTitle();
			}
			else {
				trackInfoTitle = track.title;
			}

			description = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newLine
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
					+ newLine
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
					+ newLine
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
					+ newLine
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else {
			trackInfoTitle = track.title;
			description = "";
		}

		trackInfoShoutcast = description;
		// Artist, album and year are blanked so those sections of the dialog are hidden for
		// streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Callback for a finished stream-info fetch. It drops the task and the pending item, then on
	 * the handler thread replaces progress dialog 3 with info dialog 2 scrolled to the top.
	 */
	void showStreamTrackInfo(final AudioItem track, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setStreamTrackInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Reads the cache service field once, since onStop may clear it. A null or empty path counts
	 * as absent, and otherwise the service maps the path to the file checked on disk.
	 */
	private boolean isCachedFileAvailable(String path) {
		AudioCacheService cache = audioCacheService;
		return (cache != null) && (path != null) && (path.length() > 0)
				&& new File(cache.getPath(path)).exists();
	}

	// Hands a newly loaded playlist to the service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens unless both the service and the new playlist exist. When the service has
		// no playlist yet, the new one is handed over with no index search.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.logState();

				// If the service's list matches the new one but is a different list from this
				// screen's, the current track is located again. If it does not match, the method
				// returns and the service keeps its own list.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// The service's index is kept when it still points at the item the player is
					// on. Otherwise the item is looked up by identity and then by uri. For
					// example, a track at index 4 that is at index 6 in the new list becomes
					// current index 6, and a miss leaves the index unset.
					int index = servicePlaylist.currentIndex();

					if ((index == -1) || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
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

				// The new list takes the player's state, so later saves record what the player is
				// actually doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then shows position zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void resumeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * OFF uses the plain repeat icon in the secondary colour, and ONE_TRACK uses the repeat-one
	 * icon in the primary colour. ALL_TRACKS uses the plain icon and ends tinted with primaryColor
	 * by the filter applied after the switch. Switching on a null mode would throw.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			int color;

			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(AttrResolver.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is already set and only tints it with the primary colour,
	 * while SEQUENTIAL resets the drawable and uses the secondary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			int color;

			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			// The stored name must be a RepeatMode constant, or valueOf throws, and OFF is the
			// default when nothing is stored. The fallbacks below only run when no preferences
			// object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			// Same scheme as getRepeatMode, under the key "PLAYLIST_MODE" with SEQUENTIAL as the
			// default.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored as the scroll position, and -1 (no such row)
			// becomes 0. The playlist's state name and current index are written alongside it, and
			// commit writes synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						String stateStr = playlist.playbackState.name();

						editor.putString("playerState", stateStr);
						editor.putInt("currentTrack", playlist.currentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only while the player is bound and holds a playlist matching this one. Most UI updates
	 * and the prev/next routing depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is parked in
	 * progressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean deferProgress = refreshMenuItem == null;

		if (!deferProgress) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}

		progressWhenReady = deferProgress;
	}

	/**
	 * Rebuilds the whole player area from the service. The seek bar is looked up on every call
	 * because onStop clears it. When the player is not on this playlist, the controls are
	 * disabled, times reset, the no_track title shown and the flashing stopped.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				// With no track loaded, only the progress is reset; the duration, title and time
				// texts stay as they were.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service title is written only when no title view is cached yet or no
					// real title is showing. A title set by a NOW_PLAYING broadcast therefore
					// survives a refresh.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					String currentTime = null;
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTime(currentTime);

					String totalTime = null;
					int duration = audioService.getDuration();

					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					else {
						totalTime = "0:00";
					}

					setTotalTime(totalTime);

					// Starts the one-second progress loop, which stops by itself once the player
					// is no longer playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}


				// A fresh listener is installed on each refresh. A drag seeks only while the
				// player is still on this playlist, but the time label follows the thumb whenever
				// the service exists.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && (Audio586392.this.audioService != null)) {
								if (Audio586392.this.isPlayingPlaylist()) {
									Audio586392.this.audioService.seekTo(progress);
								}

								Audio586392.this.setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});


				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Stops the blinking and leaves the current time visible.
	private void startBlink() {
		// Nothing happens until currentTimeView has been looked up. After a stop the time is left
		// visible rather than hidden halfway through a flash.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when the player is playing this playlist, and play shows in every other
		// case, so when both views exist exactly one of them is visible.
		boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * An argument of -1 derives the primary colour from the toolbar_theme's text colour; when that
	 * attribute is unset, the previous primaryColor stays. The secondary colour is the theme's
	 * secondary text colour, falling back to the primary one. Transport buttons, title and times
	 * are tinted with the primary colour, and the shuffle and repeat indicators with the
	 * secondary.
	 */
	private void applyToolbarTheme(int primaryColor) {
		int themeId;
		android.content.res.Resources.Theme themedContext;

		if (primaryColor != -1) {
			this.primaryColor = primaryColor;
		}
		else {
			if ((themeId = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
				themedContext = AttrResolver.obtainTheme(this, themeId);
				primaryColor = AttrResolver.getTextColor(themedContext);
				this.primaryColor = primaryColor;
			}
		}

		int secondaryColor = this.primaryColor;
		if ((themeId = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
			themedContext = AttrResolver.obtainTheme(this, themeId);
			secondaryColor = AttrResolver.getSecondaryTextColor(themedContext, this.primaryColor);
		}

		this.secondaryColor = secondaryColor;

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * The manager saves whatever is its current playlist, so this screen's list is installed there
	 * first. The PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist() {
		Intent savePlaylistService = new Intent("com.lorlavio.tflow.Audio586392.PlaylistManager.action.SAVE", null, this, Audio586392_PlaylistManager.class);
		savePlaylistService.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586392_playlist.json");
		Audio586392_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistService);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio586392_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether a parent screen can be reached is left to the shared helper, keyed by
		// "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Runs on every pause so the scroll position and track survive even if the activity is not
		// restarted.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands the screen's playlist to the service and starts at the playlist's current
			// index, or at 0 with no playlist. Nothing is sent while the service is unbound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int startIndex = playlist != null ? playlist.currentIndex() : 0;
					startIntent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", startIndex);
					startIntent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				else if (playlist != null) {
					// A manual advance on the idle playlist just moves the highlighted current
					// track.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap steps the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced into the toolbar with its own icon when enabled, and removed from the
		// menu when disabled.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner parked by
		// startRefreshAnimation starts now. Without the item, refreshMenuItem is nulled so later
		// animation calls defer.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();

			if (shuffleSubmenu != null) {
				// The submenu entry matching the stored shuffle mode is checked each time the menu
				// opens.
				MenuItem shuffleModeItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenu != null) {
			SubMenu repeatSubmenu = repeatModeMenu.getSubMenu();

			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat defaults to the "off" entry for any mode other than ONE_TRACK or
				// ALL_TRACKS.
				int menuId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem repeatModeItem = repeatSubmenu.findItem(menuId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the mode to the service, the playlist and the icon, then stores it under
	 * "REPEAT_MODE" so getRepeatMode returns it later. A null or empty toast text, as menu
	 * selections pass, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode2, String toast2) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode2);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode2;
		}

		updateRepeatIcon(repeatMode2);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode2.name());
				editor.commit();
			}
		}

		if ((toast2 != null) && (toast2.length() > 0)) {
			showToast(toast2);
		}
	}

	/**
	 * Turning shuffle on reorders this screen's playlist. The service's playlist is reshuffled
	 * only when isSameOrder says it differs from this one. Turning shuffle off only changes the
	 * mode and leaves the current order. The choice is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode2, String toast2) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode2;
			if (shuffleMode2 == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceChildPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (serviceChildPlaylist != null) {
			serviceChildPlaylist.shuffleMode = shuffleMode2;
			if (shuffleMode2 == Playlist.ShuffleMode.SHUFFLE) {
				boolean matchingPlaylists = (playlist != null) && serviceChildPlaylist.isSameOrder(playlist);
				if (!matchingPlaylists) {
					serviceChildPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode2);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode2.name());
				editor.commit();
			}
		}

		if ((toast2 != null) && (toast2.length() > 0)) {
			showToast(toast2);
		}
	}

	private void showToast(String message) {
		// Empty messages are ignored; otherwise the single reused toast gets the new text and is
		// shown.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onTrackClick(int trackIndex) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		// Each menu entry uses the track index as its item id and the action as its group id,
		// which is how onContextItemSelected recovers both. Groups: 6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share. The info entry is only added when the track exists.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			AudioItem track = playlist.itemAt(trackIndex);

			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs isNotGsmPhone() to be true.
			if ((ringtoneMenuEnabled && isNotGsmPhone())) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean isNotGsmPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True when there is no TelephonyManager or the device reports any phone type other than
		// PHONE_TYPE_NONE.
		boolean isNotGsmPhone = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return isNotGsmPhone;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateTrackMenu; -1 marks entries that do not
		// come from a track row.
		int menuId = item.getItemId();
		if (menuId == -1) {
			return super.onContextItemSelected(item);
		}

		int categoryId = item.getGroupId();
		Intent intent = null;

		switch (categoryId)
		{
		// Groups 1 to 3 first need write-settings access. If it is already granted, the
		// storage-permission step runs straight away; otherwise the user is asked for settings
		// access first. Group 3 is later mapped to ringtone type 4.
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, menuId);
				}
				else {
					requestSettingsPermission(1, menuId);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, menuId);
				}
				else {
					requestSettingsPermission(2, menuId);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, menuId);
				}
				else {
					requestSettingsPermission(3, menuId);
				}
			}
			break;
		case 4:
			if (!shareMenuEnabled) {
				break;
			}

			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(menuId);

				if (audioItem != null) {
					String shareText = buildTrackTitle(audioItem);

					// With nothing to describe the track, the share text falls back to the app
					// name.
					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
					}

					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			if (intent != null) {
				startActivity(intent);
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(menuId);

				if (audioItem != null) {
					audioItem.source.isLive();
					// The item is stored before showing progress dialog 3, because that dialog's
					// onPrepareDialog starts the fetch for it.
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		// Download and then play: a play intent for this track and playlist, plus a pending intent
		// that reloads the saved playlist, goes to the cache as the autoplay action. The bound
		// cache service is used when available; otherwise a DOWNLOAD intent starts it. Each
		// PendingIntent gets its own request code from IdGenerator.next().
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(menuId);

				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
					int requestCode = IdGenerator.next();
					String title = audioItem.title;

					Intent audioIntent = new Intent("com.lorlavio.tflow.audio.action.PLAY", null, this, AudioService.class);
					audioIntent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", menuId);
					audioIntent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);

					if (playlist != null) {
						audioIntent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_ID", playlist.id);
					}

					audioIntent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_MANAGER_PREFIX", Audio586392_PlaylistManager.getPrefix());

					if ((title != null) && !title.isEmpty()) {
						audioIntent.putExtra("com.lorlavio.tflow.extra.TITLE", title);
					}

					Intent loadPlaylistIntent = Audio586392_PlaylistManager.createLoadIntent(this, "Audio586392_playlist.json");
					PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
					audioIntent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

					if (playPendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorlavio.tflow.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		// Queues a download without autoplay, for downloadable non-live items only.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(menuId);

				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.queueDownload(audioItem.uri);
					}
					else {
						Intent downloadIntent = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.lorlavio.tflow.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		case 13:
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem audioItem = playlist.itemAt(menuId);

				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(menuId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause, and stop in group 17, only act on the row the player is currently on within this
		// playlist; other rows are ignored.
		case 16:
			if ((audioService != null) && (playlist != null)
			&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17:
			if ((audioService != null) && (playlist != null)
			&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Rewinds a track. For the player's current row it seeks to 0 and clears the stored
		// progress; for any other row only the stored progress under playlist.getKey(menuId) is
		// cleared. The rows are redrawn whenever either happened.
		case 18:
			if ((audioService != null) && (playlist != null)) {
				boolean isSameAudioState = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId);

				if (isSameAudioState) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getKey(menuId), 0);
					}
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getKey(menuId), 0);
				}

				if (isSameAudioState || (audioCacheService != null)) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(menuId);

				if (audioItem != null) {
					if (audioCacheService != null) {
						// Deletes through the bound cache service when connected, or through a
						// DELETE intent that starts the service.
						audioCacheService.deleteCached(audioItem.uri);
					}
					else {
						Intent deleteIntent = new Intent("com.lorlavio.tflow.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.lorlavio.tflow.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;

		// Id 2 is the track info dialog, whose OK and cancel both clear showingTrackInfo. Id 3 is
		// the indeterminate progress dialog shown while details load. Cancelling it cancels the
		// task and removes the dialog, so the next showDialog(3) builds a new one.
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
			.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
			.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is refilled on every show. Each section's heading, rule and text are visible
		// only when its text is non-empty. An empty title shows the track_has_no_title string.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;
				View view;

				view = trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					textView = (TextView)view;
					String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View view2 = trackInfoView.findViewById(R.id.artist_line);
				View view3 = trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (view3 != null) {
						textView = (TextView)view3;
						textView.setText(trackInfoArtist);
						view3.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (view3 != null) {
						view3.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				view2 = trackInfoView.findViewById(R.id.album_line);
				view3 = trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (view3 != null) {
						textView = (TextView)view3;
						textView.setText(trackInfoAlbum);
						view3.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (view3 != null) {
						view3.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				view2 = trackInfoView.findViewById(R.id.year_line);
				view3 = trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (view3 != null) {
						textView = (TextView)view3;
						textView.setText(trackInfoYear);
						view3.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (view3 != null) {
						view3.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				view2 = trackInfoView.findViewById(R.id.shoutcast_line);
				view3 = trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (view3 != null) {
						textView = (TextView)view3;
						textView.setText(trackInfoShoutcast);
						view3.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (view3 != null) {
						view3.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				view2 = trackInfoView.findViewById(R.id.description_line);
				view3 = trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (view3 != null) {
						textView = (TextView)view3;
						textView.setText(trackInfoDescription);
						view3.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so it runs after the new description text is
							// set; trackInfoScrollY is 0 for a fresh dialog or the saved offset
							// after recreation.
							scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (view3 != null) {
						view3.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 picks the fetch by item kind. A live stream uses StreamInfoTask, unless its
			// uri equals lastBadHtml, in which case the details are shown at once. An asset uses
			// AssetInfoTask on its file descriptor, and anything else uses RemoteInfoTask on its
			// uri.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					if (isDifferentFromLastHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						StreamInfoTask.Listener listener = new Audio586392TrackListener(this, audioItem);

						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(audioItem.uri);
						return;
					}

					handler.post(new Audio586392ShowInfoRunnable(this, audioItem));
					return;
				}

				pendingTrackInfoItem = audioItem;
				TrackInfoListener listener = new Audio586392TrackInfoListener(this, audioItem);

				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;

					try {
						String metadataFilename = audioItem.uri;
						String folder = playlist.folder;

						// Assets sit under the playlist folder when it is set, so folder "audio"
						// and uri "a.mp3" open "audio/a.mp3".
						if ((folder != null) && !"".equals(folder)) {
							metadataFilename = folder + "/" + metadataFilename;
						}

						AssetFileDescriptor afd = getAssets().openFd(metadataFilename);
						assetTask.execute(afd);
					}
					catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio586392ShowInfoRunnable(this, audioItem));
						}
					}
					return;
				}

				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(audioItem.uri);
				return;
			}

			// With no pending item, for example when the fetch was already finished, an empty info
			// dialog replaces the progress dialog.
			if (handler != null) {
				handler.post(new Runnable() {
						@Override
						public void run() {
							trackInfoTitle = "";
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoShoutcast = "";
							trackInfoDescription = "";
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							removeDialog(3);
							showDialog(2);
						}
					});
			}
		}
	}

	private boolean isDifferentFromLastHtml(String html2) {
		// A null uri counts as not different, so a null live uri is shown directly without a
		// fetch.
		return (html2 != null) && !html2.equals(lastBadHtml);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists refresh on restart. An EXPANDED status expands again, and
		// SAVED reloads the file if it is at most 86400000 ms (24 hours) old. Other statuses leave
		// the list as it is.
		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Audio586392_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The blinking and any info fetch are stopped, and the service reference dropped, so no
		// callback works on a destroyed screen.
		blinkTimer.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys written here are read back by onCreate under the same names.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is taken from the live view only while the dialog is showing;
		// otherwise no offset is stored and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no saved file is
	 * young enough. A max age of 0 is used when the info dialog is being restored.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
		Intent loadPlaylistService = new Intent("com.lorlavio.tflow.Audio586392.PlaylistManager.action.LOAD", null, this, Audio586392_PlaylistManager.class);
		loadPlaylistService.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586392_playlist.json");
		loadPlaylistService.putExtra("com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadPlaylistService);
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when the view is missing, so later comparisons against
		// no_track see what was meant to be shown.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Records the request, then explains why settings access is needed. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * from there. Cancel, any other button or dismissal forgets the request.
	 */
	private void requestSettingsPermission(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingRingtoneType = trackIndex;
		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lorlavio.tflow"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Clear the request
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
					default:
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Clear the request
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		dialog.show();
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		// Write-settings access is only checked from API 23 up; older versions always report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode)
		{
		// The request code is the menu group passed by setRingtoneWithPermission. Group 3 becomes
		// ringtone type 4, and pendingRingtoneType supplies the track index. The pending request
		// is cleared whatever the outcome.
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingRingtoneType, 1);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingRingtoneType, 2);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingRingtoneType, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. When already granted, the
	 * sound is set at once; when the platform wants a rationale, a dialog explains before
	 * requesting; otherwise the permission is requested directly. The request code is the menu
	 * group, and onRequestPermissionsResult picks it up.
	 */
	private void setRingtoneWithPermission(final int type, final int trackIndex) {
		pendingPermissionRequest = type;
		pendingRingtoneType = trackIndex;
		String requestedPermissions = "android.permission.WRITE_EXTERNAL_STORAGE";

		if (ContextCompat.checkSelfPermission(this, requestedPermissions) == PackageManager.PERMISSION_GRANTED) {
			switch (type)
			{
			case 1:
				setRingtoneFromItem(trackIndex, 1);
				break;
			case 2:
				setRingtoneFromItem(trackIndex, 2);
				break;
			case 3:
				setRingtoneFromItem(trackIndex, 4);
				break;
			default:
				break;
			}

			// Clear the request
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
		else if (ActivityCompat.shouldShowRequestPermissionRationale(this, requestedPermissions)) {
			String message = getString(R.string.file_save_permission_request);

			showPermissionDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio586392.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Clear the request
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Clear the request
							pendingPermissionRequest = -1;
							pendingRingtoneType = -1;
						}
					});
		}
		else {
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes back from the write-settings screen. If access is now granted and a
		// request is still pending, the storage-permission step follows; otherwise the request is
		// forgotten.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingRingtoneType != -1)) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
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
	protected void onToolbarSwatchReady(int foreground, int background) {
		// A foreground of -1 leaves the controls' background unchanged. The background value goes
		// to applyToolbarTheme as its primary colour, where -1 means derive it from the theme.
		if (foreground != -1) {
			toolbarColor = foreground;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(background);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving it.
		if (playlistExpandable && !Audio586392_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// The sync is cancelled before the cache service reference is cleared below; the task has
		// already read that reference once.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected yet, so the
		// connection is never left registered.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped here; refreshPlaybackUi, resetSeekBar and setTrackTitle look
		// them up again after the next start.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both services are bound with BIND_AUTO_CREATE, and the requested flag is set first so a
		// repeated onStart does not bind again. The UI is filled in when each connection arrives.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.lorlavio.tflow.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.lorlavio.tflow.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when none is held, and onStop clears the fields so each
		// start registers a fresh set.
		if (audioCacheServiceReceiver == null) {
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.createClientFilter());
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorlavio.tflow.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorlavio.tflow.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorlavio.tflow.Audio586392.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorlavio.tflow.Audio586392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorlavio.tflow.Audio586392.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorlavio.tflow.Audio586392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorlavio.tflow.Audio586392.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the idle state until the player connects, because without a bound service
		// isPlayingPlaylist is false.
		refreshPlaybackUi();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here, before onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio586392_activity_title);
		ViewStub stubView;

		// The controls are inflated into the stub, and the stub is hidden if inflation gives
		// nothing.
		if ((stubView = (ViewStub) findViewById(R.id.music_controls)) != null) {
			stubView.setLayoutResource(R.layout.music_controls);
			stubView.setInflatedId(View.NO_ID);
			View inflateTarget = stubView.inflate();

			if (inflateTarget == null) {
				stubView.setVisibility(View.GONE);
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

		ImageButton imageButton;

		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		// The list gets a fixed size and a vertical LinearLayoutManager, which savePlaybackState
		// and refreshPlaylistAdapter use to save and restore the scroll position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackColor == -1) {
			fallbackColor = AppInfo.getAccentColor(this);
		}

		boolean restoringTrackInfo;

		// Restores the fields saved by onSaveInstanceState. A pending info item marks the dialog
		// as being restored even if it was not yet showing.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();

		if (intent != null) {
			// A missing extra gives -1, meaning no track is played automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is already loading, its broadcast will deliver the playlist, so only
		// the refresh state is set up. Otherwise an expandable playlist is requested and a fixed
		// one is built here from the resource arrays.
		if (!Audio586392_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio586392_track_types, R.array.Audio586392_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start accepts a saved file up to 86400000 ms (24 hours) old. Restoring
				// the info dialog uses 0.
				loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio586392/playlist_1025188_869760_586392";
				Playlist.PlaylistBuilder playlistState = builder.fromResources(this, R.array.Audio586392_track_files, R.array.Audio586392_track_titles, R.array.Audio586392_track_descriptions, R.array.Audio586392_track_types);
				playlistState.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistState.shuffleMode = getShuffleMode();
				playlistState.repeatMode = getRepeatMode();
				playlistState.id = getClass().getName();
				playlist = playlistState.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio586392_track_types, R.array.Audio586392_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio586392_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();

		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// With -1, the control colours come from the toolbar theme until onToolbarSwatchReady
		// supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Refresh saves the scroll position before expanding again. The repeat entries act only
		// when a playlist exists, and goto_current_track only shows the no_current_track toast.
		// The shuffle entries leave handled false, so the superclass also sees them.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String shareText = "";

			// With a loaded track, the share text is the service's title, unless it is the
			// no_track text, followed by the stream uri for streams. Otherwise the playlist's
			// current item is described by buildTrackTitle. The app name is the last fallback.
			if ((this.audioService != null) && this.audioService.hasTrack()) {
				String trackTitle = this.audioService.getTrackTitle();

				if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = this.audioService.getCurrentItem();

				if ((currentItem != null) && currentItem.isStream()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += currentItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.currentIndex() != -1)) {
				shareText = buildTrackTitle(playlist.currentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.fallbackColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent startIntent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(startIntent);
			}
			handled = true;
			break;
		default:
			break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

}
