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
 * Main audio activity.
 */
public class Audio586389 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

  /**
   * Request codes for the storage permission prompt. onRequestPermissionsResult and
   * checkStorageThenSetRingtone map each one back to a RingtoneManager type, and
   * onContextItemSelected passes the same values 1, 2 and 3 as literals, so these numbers must
   * stay in step with those calls.
   */
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
  /**
   * Request code for startActivityForResult on the system write-settings screen. onActivityResult
   * checks for it and then resumes the pending ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Ids for the managed dialogs. Showing DIALOG_TRACK_INFO_PROGRESS is what starts the metadata
   * fetch, because onPrepareDialog launches the task for pendingItem when that dialog is prepared.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  // Context menu groups.
  private static final int MENU_GROUP_RINGTONE = 1;
  /**
   * The context menu group identifies the action, and the item id carries the track position.
   * onCreateTrackMenu adds the ringtone, notification, alarm, share and track-info groups;
   * onContextItemSelected also handles the download, queue, cancel, playback, reset and delete
   * groups when they arrive.
   */
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD = 11;
  private static final int MENU_GROUP_ENQUEUE = 12;
  private static final int MENU_GROUP_CANCEL = 13;
  private static final int MENU_GROUP_RESUME_PLAYBACK = 14;
  private static final int MENU_GROUP_PLAY_FROM_START = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESET = 18;
  private static final int MENU_GROUP_DELETE = 19;

  private static boolean defaultEnabled = true;
  /**
   * Shared by all instances of this activity; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static AndromoActivity.ParentChecker navigationHelper =
      new AndromoActivity.ParentChecker();

  /**
   * Set by onToolbarSwatchReady from the swatch color and painted as the controls bar background.
   */
  private int toolbarColor;

  /**
   * Each receiver is created and registered in onStart only while its field is null, and onStop
   * unregisters it and sets the field back to null, so a non-null field means the receiver is
   * registered.
   */
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Obtained in onCreate; every receiver is registered through it, so only broadcasts sent inside
   * this process through LocalBroadcastManager reach them.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * At most one sync is kept here; startCacheSync cancels the previous task before it starts a new
   * one, and onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Root view of the inflated track info layout. onPrepareDialog fills its sections, and
   * onSaveInstanceState reads the scroll position of its scroll view.
   */
  private View trackInfoView;

  private Playlist playlist;

  /**
   * Mirrors the last text passed to setTrackTitle. It is compared against the no_track string to
   * decide whether a new title may replace it, and it is saved across recreation.
   */
  private String statusText;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private TextView totalTimeView;
  private MenuItem refreshMenuItem;
  /**
   * True when the refresh progress should be shown but the refresh menu item does not exist yet;
   * onCreateOptionsMenu checks it and shows the progress once the item is found.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu. onCreate sets it only for
   * expandable playlists, and it survives recreation through the bundle.
   */
  private boolean refreshNeeded;

  // Preference keys used for save/restore state
  private static final String LIST_INDEX = "listIndex";
  /**
   * The shuffle and repeat modes are stored by enum name in the file from getAudioPreferences,
   * while the list index, player state and current track go to getPreferences. getShuffleMode and
   * getRepeatMode parse the stored names with valueOf, so those names must stay valid constant
   * names.
   */
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";
  private static final String PLAYER_STATE = "playerState";
  private static final String CURRENT_TRACK = "currentTrack";

  /**
   * Bundle keys for the title text and the refresh-action flags, written in onSaveInstanceState
   * and read back in onCreate.
   */
  private static final String STATUS_TEXT = "StatusText";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Together these hold one ringtone request while it waits on a permission dialog, the settings
   * screen or the permission callback. -1 means nothing is pending, and every finishing or
   * cancelling path sets both back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  // Bundle keys for save/restore instance state.
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  /**
   * GETTING_TRACK_INFO stores the item whose metadata was still being fetched. On restore, its
   * presence is treated like an open track info dialog when onCreate chooses the playlist's
   * maximum age.
   */
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String LAST_BAD7_HTML = "LastBad7Html";

  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

  /**
   * Text shown by the track info dialog. fillTrackInfo fills these fields, and onCreate restores
   * them from the bundle, so the dialog can be drawn again after recreation without fetching
   * anything.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * True from showTrackInfo until the dialog's OK button or cancel, and saved so the dialog's
   * state survives recreation.
   */
  boolean showingTrackInfo;
  /**
   * The item whose metadata is being fetched; it is cleared when the result arrives, when the
   * fetch is cancelled and in onDestroy.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
   * cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * Declared volatile so reads on the main thread see writes made on other threads. hasNewHtml
   * compares a stream uri against it, and it is kept in the instance state bundle.
   */
  volatile String lastHtml;

  // Keys of the launch intent extras.
  private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
  /**
   * -1 until onCreate fills it; it is passed to AppInfo.getAppName when the share text falls back
   * to the app name.
   */
  int fallbackNameResId = -1;

  /**
   * One Toast reused by showToast, so each new message replaces the text of the same toast instead
   * of queueing another one.
   */
  private Toast toast = null;
  /**
   * Name of the SharedPreferences file that getAudioPreferences opens for the shuffle and repeat
   * modes.
   */
  private static final String PODCAST_PREFERENCES = "com.lorlavio.tflow.AudioActivity";
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the playlist and the service are available;
   * onServiceConnected and refreshTrackList clear it after use.
   */
  private boolean autoPlayPending;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * Tints for the controls, recomputed by applyToolbarTheme. The shuffle and repeat icons use
   * activeColor for an enabled mode and inactiveColor otherwise.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean configRetained;

  // Bound service that actually plays the audio.
  private boolean serviceBound = false;
  /**
   * Set before bindService is called, so onStart does not bind a second time while a connection is
   * still pending; onStop unbinds when either this or serviceBound is set.
   */
  private boolean bindRequested = false;
  /**
   * Null until onServiceConnected and again after onDestroy; every caller checks it before use.
   */
  private AudioService audioService;
  /**
   * Switches for the context and options menu entries. They start true and no code in this class
   * assigns them afterwards.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean contextShareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Toggled by the blink runnable to alternate the visibility of the current time.
   */
  private boolean progressVisible = false;
  /**
   * Created with the no-argument constructor while the activity is built, so it posts to the main
   * thread; showTrackInfo and onPrepareDialog use it to run dialog work there.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack launch extra, or -1. It is consumed once, by
   * onServiceConnected or refreshTrackList, whichever finds both the playlist and the service
   * ready.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection serviceConnection = new ServiceConnection() {
    // Runs on the main thread once the bind in onStart or playTrackAt completes. It syncs the
    // controls, then reconciles playlists: a service without tracks gets this activity's list, and
    // a service holding a list with the same tracks lends its instance to the activity. Finally it
    // runs any pending auto-play.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder exposes the service through serviceRef; the result is checked for null below
      // before the playlist work uses it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef
          .get();
      serviceBound = true;

      // Update the music controls to match the actual service state.
      updatePlaybackUi();

      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        // A paused player is shown by blinking the current time.
        startProgressBlink();
      }

      // If the service still has the same playlist (different instance),
      // use the service's one; otherwise give it this one.
      if (playlist != null && audioService != null) {
        Playlist playlist = audioService.getPlaylist();

        // The service has no tracks, so it takes this activity's list, starts at index 0 and does
        // not start playing by itself.
        if (playlist == null || playlist.size() == 0) {
          audioService.setPlaylist(Audio586389.this.playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else {
          // The same tracks in another instance: the activity adopts the service's instance, so
          // the current index and playback state shown in the rows are the ones the service uses.
          // A service list that does not match is left alone, together with the playback on it.
          if (Audio586389.this.playlist.matches(playlist)) {
            Audio586389.this.playlist = playlist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
            // The adapter now shows another playlist object, so the cache records are synced
            // against it.
            startCacheSync();
          }
        }

        // An explicit track wins over autoPlayPending. For example, AutoPlayTrack 3 plays index 3
        // and sets autoPlayTrack back to -1, so a later refreshTrackList does not play it again.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // Runs even when no playlist exists yet; the modes then come from preferences.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared, so playTrackAt binds again on its next play request.
      serviceBound = false;
    }
  };

  /**
   * The bound and bind-requested flags follow the same rules as serviceBound and bindRequested,
   * but for the cache service.
   */
  private boolean cacheServiceBound;
  private boolean cacheBindRequested;
  private AudioCacheService cacheService;
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
            IBinder binder) {
          // Once connected, the cache service gets its working file names and then a sync runs.
          // The sync needs cacheService to be set, because doInBackground skips all reconciliation
          // while it is null.
          cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
              .get();
          cacheServiceBound = true;
          cacheService.setCurrentFile("audio_cache.dat");
          cacheService.preloadFile("Audio586389_cache.dat");
          startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          cacheServiceBound = false;
          cacheListener = null;
        }
      };
  private AudioCacheApi cacheListener;
  /**
   * Flips the visibility of the current time on each tick while the player is paused;
   * stopProgressBlink stops it and makes the time visible again.
   */
  private BlinkController progressBlinker =
      new BlinkController(new Runnable() {
        @Override
        public final void run() {
          if (currentTimeView != null) {
            currentTimeView.setVisibility(progressVisible ? View.VISIBLE
                : View.INVISIBLE);
            // The flag flips after it is applied, so consecutive ticks alternate between visible
            // and invisible.
            progressVisible = !progressVisible;
          }
        }
      });
  /**
   * Updates the seek bar and the current time once a second. It posts itself again only while the
   * service is playing, so it stops on its own after a pause or stop, and updatePlaybackUi starts
   * it again.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int position = audioService.getPosition();

        // -1 means the position is unknown; the label then shows 0:00, and the SeekBar clamps the
        // -1 to its minimum.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Builds the "listening to" text for sharing a track.
   */
  private String describeTrack(AudioItem item) {
    // Returns an empty string when there is nothing to describe, and both share paths then fall
    // back to the app name.
    String text = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        // Empty strings count as missing, exactly like null.
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Only the details that are present go inside the parentheses, separated by commas.
        // Examples: artist A with year 1999 gives "Song (A, 1999)"; album B alone gives "Song
        // (B)"; year alone gives "Song (1999)".
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";

          if (hasArtist) {
            details = details + artist;

            if (hasAlbum) {
              details = details + ", " + album;
            }

            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;

            if (hasYear) {
              details = details + ", " + year;
            }
          }

          title = details + ")";
        }

        // A stream also gets its uri after the title and a space; a file gets the title alone.
        text = item.isStream()
            ? (title.length() > 0 ? title + " " : title) + item.uri
            : title;
      } else {
        // Without a title, the uri is the whole description, if it is non-empty.
        String uri = item.uri;

        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }

    // Wraps the text in the listening_to format string; an empty description stays empty.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. Without it, either a
   * rationale dialog or a direct permission request follows, and the work continues in
   * onRequestPermissionsResult under the same request code. With it, the RingtoneManager type
   * chosen from the code is set at once and the pending fields are cleared.
   */
  private void checkStorageThenSetRingtone(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // The system suggests an explanation, so the user sees the rationale first; only OK goes
        // on to the real permission request.
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;

                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored pendingRequestCode equals requestCode here, so the result returns
                    // under the code for the chosen sound type.
                    ActivityCompat.requestPermissions(Audio586389.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingRequestCode);
                    return;

                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
        // The pending fields stay set on purpose, because onRequestPermissionsResult reads
        // pendingTrackIndex once the user answers.
        return;
      }

      ActivityCompat.requestPermissions(this,
          new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }

    // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code does
    // nothing.
    switch (requestCode) {
      case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
        setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
        setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
        setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to LOAD the saved playlist file. maxAge goes out as the
   * MAX_AGE_MILLISECS extra; onCreate passes 0 or one day, and onRestart passes one day. The
   * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent(
        "com.lorlavio.tflow.Audio586389.PlaylistManager.action.LOAD", null, this,
        Audio586389_PlaylistManager.class);
    intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME",
        "Audio586389_playlist.json");
    intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the dialog fields from the item and any stream metadata. Artist, album and year are
   * always set to empty, so onPrepareDialog hides those sections; only the title, the shoutcast
   * block and the description can appear.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
    String shoutcastText;

    if (info != null && info != TrackInfo2.empty()) {
      String newline = System.getProperty("line.separator");

      // A non-empty stream title goes under the item title after a blank line; for example,
      // "Radio" with the stream title "Now" gives "Radio", an empty line, and "Now".
      trackInfoTitle = info.getStreamTitle().length() > 0
          ? item.title + newline + newline + info.getStreamTitle()
          : item.title;

      // Five lines separated by the platform line separator: online or offline status, current and
      // unique listeners, peak listeners, maximum listeners and bitrate.
      shoutcastText = new StringBuilder()
          .append(getString(info.online != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners),
              Integer.valueOf(info.uniqueListeners))).append(newline)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(info.peakListeners))).append(newline)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(info.maxListeners))).append(newline)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(info.bitrate)))
          .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }

    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Finishes a metadata fetch. The task fields are cleared at once, so cancel and save no longer
   * see a running task; the dialog work is posted to the main-thread handler, so this can be
   * called from any thread.
   */
  void showTrackInfo(AudioItem item, TrackInfo2 info) {
    infoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed, not just dismissed, so the next showDialog for it
          // creates a new dialog and starts a new fetch.
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          fillTrackInfo(item, info);
          // A new dialog always opens at the top; only a restored dialog reuses a saved scroll
          // position.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the current drawable and tints
   * it active.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (button != null) {
      int color;

      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;

        case SHUFFLE:
          color = activeColor;
          break;

        default:
          button.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
   * saves the mode and shows the message. getShuffleMode reads the preferences first, so the saved
   * value is what the next toggle starts from.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      // The service list is shuffled only when its order differs from the one just shuffled
      // locally. When both are the same instance, which onServiceConnected can arrange, this keeps
      // the list from being shuffled twice.
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences preferences = getAudioPreferences();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString(PLAYLIST_MODE, mode.name());
        // commit writes synchronously, so the new mode is stored before this method returns.
        editor.commit();
      }
    }

    // The options menu passes null and so changes the mode silently; the toggle button passes a
    // confirmation text.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable and
   * differ only in tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

    if (view != null) {
      int color;

      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;

        case ONE_TRACK:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;

        case ALL_TRACKS:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(AttrResolver.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;

        default:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and the local playlist, updates the icon and saves the mode.
   * onClick reads the current mode back through getRepeatMode, which reads the preferences first,
   * so the save is what moves the OFF to ONE_TRACK to ALL_TRACKS cycle forward.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences preferences = getAudioPreferences();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString(REPEAT_MODE, mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; the
   * cancel listener covers back presses and touches outside the dialog.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only while the service is playing this activity's playlist; in every
   * other case the play button shows, so exactly one of the two is visible once both are found.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }

      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Called from CacheSyncTask.doInBackground on a worker thread. The field is read once into a
   * local, so onStop setting it to null cannot fall between the null check and getPath.
   */
  private boolean cachedFileExists(String path) {
    final AudioCacheService service = cacheService;
    return service != null && path != null && path.length() > 0
        && new File(service.getPath(path)).exists();
  }

  /**
   * True for a non-null uri that differs from lastHtml. onPrepareDialog uses it to choose between
   * fetching stream metadata and showing an empty dialog.
   */
  private boolean hasNewHtml(String uri) {
    return uri != null && !uri.equals(lastHtml);
  }

  /**
   * Used when the app may not write system settings. OK opens the system write-settings screen for
   * this package under REQUEST_WRITE_SETTINGS, and onActivityResult then goes on to the storage
   * check; Cancel or dismissing clears the pending request.
   */
  private void checkWriteSettingsThenSetRingtone(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;

              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent =
                    new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                // The package: uri points the settings screen at this application's own entry.
                intent.setData(Uri.parse("package:com.lorlavio.tflow"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                return;
              }

              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Hands the given playlist to the service, keeping the service's current
   * track selected when both playlists describe the same tracks.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new playlist. A service without a playlist simply
    // receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();

      if (current != null) {
        Playlist.logState();

        // The service already holds the activity's list, so nothing needs mapping. Otherwise a
        // service list with different tracks is left in place and this method returns without
        // touching the service.
        if (!current.isSame((Object) playlist)) {
          if (!current.matches(newPlaylist)) {
            return;
          }

          // The service's current index is reused when it still points at the item being played.
          // Otherwise the playing item is looked up in the new list, first as an item and then by
          // uri, so a track that moved from index 4 to index 5 stays selected at 5.
          int index = current.currentIndex();

          if (index == -1
              || !AudioItem.areSame(current.itemAt(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();

            if (item != null) {
              index = newPlaylist.indexOf(item);

              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }

          // An index of -1, or one outside the new list, leaves the new list's selection
          // unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // Copies the service's playback state, so rows drawn from the new list show the real
        // state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Empty or null messages are ignored; the single toast is created on first use with empty text
   * and then reused.
   */
  private void showToast(String message) {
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
   * -1 means "resolve from the theme": the active color becomes the text color of the
   * toolbar_theme attribute. Any other value is used directly as the active color. The inactive
   * color starts equal to it and is replaced by the theme's secondary text color when the
   * attribute resolves.
   */
  private void applyToolbarTheme(int defaultColor) {
    // Resolve the base color from the toolbar theme so we have a starting
    // point to calculate the controls bar colors.
    if (defaultColor == -1) {
      int themeRes =
          AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);

      if (themeRes != 0) {
        activeColor =
            AttrResolver.getTextColor(AttrResolver.obtainTheme(this, themeRes));
      }
    } else {
      activeColor = defaultColor;
    }

    inactiveColor = activeColor;

    int themeRes =
        AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);

    if (themeRes != 0) {
      inactiveColor =
          AttrResolver.getSecondaryTextColor(AttrResolver.obtainTheme(this, themeRes),
              activeColor);
    }

    ImageView imageView;

    // Playback buttons and time labels take the active color.
    imageView = (ImageView) findViewById(R.id.play);

    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);

    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);

    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    textView = (TextView) findViewById(R.id.time_current);

    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);

    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);

    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // The mode indicators start out inactive; updateModeIcons tints them again to match the saved
    // modes.
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);

    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);

    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);

    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Checks, in this order, that external storage is mounted, that a playlist exists, that the
   * position is valid and that the item is not a live stream; a ringtone also needs telephony.
   * Each refusal shows its own toast, and only a request that passes every check reaches
   * SetRingtoneService, with the item, the folder and the type.
   */
  private void setRingtoneForItem(int pos, int type) {
    // Make sure we can actually write to external storage.
    String state = Environment.getExternalStorageState();

    // Matches Environment.MEDIA_MOUNTED.
    if ("mounted".equals(state)) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(pos)) {
          item = playlist.itemAt(pos);
        }

        if (item != null) {
          if (item.source.isLive()) {
            String msg =
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // No telephony, cannot set a ringtone.
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi, duration).show();
          } else {
            // Kick off the SetRingtoneService.
            Intent intent =
                new Intent(
                    this,
                    SetRingtoneService.class);

            intent.putExtra(
                "com.lorlavio.tflow.SetRingtoneService.AUDIO_ITEM", item);

            intent.putExtra(
                "com.lorlavio.tflow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

            intent.putExtra(
                "com.lorlavio.tflow.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
          }
        } else {
          int errMsg =
              R.string.error_could_not_get_selected_item;

          Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
        }
      } else {
        int errMsg = R.string.error_no_playlist;
        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
      }
    } else {
      String msg =
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(type));
      int duration = Toast.LENGTH_LONG;
      Toast.makeText(this, msg, duration).show();
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView =
          (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Selects the position, reads the same position from the adapter and asks the service to play
   * it. With no adapter item or no bound service, only the playlist selection changes. When the
   * service is not bound yet, the same intent binds it and onServiceConnected refreshes the
   * controls; otherwise they refresh right away.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter =
        (PlaylistAdapter) recyclerView.getAdapter();

    AudioItem clickedItem =
        adapter != null ? (AudioItem) adapter.getItem(position) : null;

    if (clickedItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent =
          new Intent(
              audioService.getPlayAction(),
              null,
              Audio586389.this,
              audioService.getClass());

      intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX",
          position);

      startService(intent);
      // Clearing the cached view makes the next title update look the view up again, which also
      // lets updatePlaybackUi replace the title.
      titleView = null;

      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updatePlaybackUi();
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView =
          (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Builds the analytics event name for this activity type.
   */
  private static String buildEventName() {
    // Gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Cases 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
   * other value throws IllegalArgumentException, so callers must pass one of those constants.
   */
  private String getRingtoneTypeName(int type) {
    String name;

    switch (type) {
      case 1:
        name = getString(R.string.ringtone);
        break;

      case 2:
        name = getString(R.string.notification_sound);
        break;

      case 4:
        name = getString(R.string.alarm_sound);
        break;

      default:
        String msg = "Invalid type: " + type;
        throw new IllegalArgumentException(msg);
    }

    return name;
  }

  /**
   * Records the text in statusText even when the view cannot be found, so the comparisons against
   * the no_track text stay consistent.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Asks the playlist manager to EXPAND the playlist from the resource arrays and save the result,
   * then shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. The
   * builder's key, modes and id travel through the static shared slot, which is filled before the
   * intent is sent.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.lorlavio.tflow.Audio586389.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio586389_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // Same key as the resource-built playlist in onCreate.
    builder.key = "Audio586389/playlist_1025188_869760_586389";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio586389_PlaylistManager.setSharedPlaylist(builder.build());

    intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio586389_track_files);
    intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio586389_track_titles);
    intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio586389_track_descriptions);
    intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio586389_track_types);
    intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME",
        "Audio586389_playlist.json");
    intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }

  /**
   * Attaches an adapter on the first call or swaps the playlist into the existing one, syncs the
   * cache and restores the saved scroll position. It then consumes any pending auto-play; without
   * a playlist or a service the auto-play values stay set for onServiceConnected.
   */
  private void refreshTrackList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio586389));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    startCacheSync();

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);

    if (preferences != null) {
      // The first fully visible row saved by savePlaybackState, or 0 when none was saved.
      int listIndex = preferences.getInt(LIST_INDEX, 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean matches = playlist.matches(audioService.getPlaylist());

        // && binds tighter than ||, so playback starts when the service is stopped, or when it is
        // paused on a different playlist; it never interrupts a track that is playing.
        if (audioService.isStopped() || audioService.isPaused() && !matches) {
          playTrackAt(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else {
        // Nothing is pending, so the method returns before the flag reset, which has nothing to
        // clear.
        if (!autoPlayPending) {
          return;
        }

        boolean matches = playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || audioService.isPaused() && !matches) {
          playTrackAt(0);
        }
      }

      autoPlayPending = false;
    }
  }

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(PODCAST_PREFERENCES, MODE_PRIVATE);
  }

  /**
   * The saved mode wins, with OFF as the default for a missing key; the playlist, the service and
   * the final OFF are consulted only when the preferences object itself is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.RepeatMode mode;

    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(
          preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }

    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }

      if (audioService != null) {
        return audioService.getRepeatMode();
      }

      mode = Playlist.RepeatMode.OFF;
    }

    return mode;
  }

  /**
   * Same order as getRepeatMode: the saved mode, defaulting to SEQUENTIAL, then the playlist, then
   * the service.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.ShuffleMode mode;

    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(
          preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      mode = null;
    }

    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }

      if (audioService != null) {
        return audioService.getShuffleMode();
      }

      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Saves the list position and the playlist's playback state and index into the activity's own
   * preferences; refreshTrackList reads the list index back.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

      // -1 means no row is fully visible, for example while the list is empty or scrolled mid-row,
      // so 0 is stored instead.
      if (firstVisible == -1) {
        firstVisible = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt(LIST_INDEX, firstVisible);

          if (playlist != null) {
            editor.putString(PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK, playlist.currentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service's playlist matches the activity's; most playback UI updates and
   * every service broadcast are gated on it.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null
        && playlist.matches(audioService.getPlaylist());
  }

  /**
   * From API 23 on, writing system settings needs Settings.System.canWrite; earlier versions are
   * treated as always allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE marks a device
    // without a phone radio.
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view. Before the options menu exists, progressWhenReady is
   * set instead, so onCreateOptionsMenu can do it later.
   */
  private void showRefreshItem() {
    boolean pending;

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      // The menu isn't ready yet; start once it is.
      pending = true;
    }

    progressWhenReady = pending;
  }

  /**
   * Moves the seek bar to 0 and shows 0:00, finding the seek bar first if onStop dropped it.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTimeText("0:00");
  }

  /**
   * Also clears progressWhenReady, so a menu created later does not show progress.
   */
  private void hideRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressWhenReady = false;
  }

  /**
   * Looks the seek bar up every time, because onStop drops the cached reference. While the service
   * plays this playlist, it syncs the bar, the times and the title from the service and installs
   * the seek listener; otherwise it resets every control to its no-track state.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is taken from the service only when nothing real is shown yet, so
          // now-playing text already received from a broadcast is not overwritten.
          if (titleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }

          int position = audioService.getPosition();
          String time;

          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }

          setCurrentTimeText(time);

          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          // Starts the once-a-second progress updates; they stop on their own when playback stops.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress,
              boolean fromUser) {
            // Only the user's drags seek, so setProgress calls from the runnable and from
            // broadcasts do not feed back into the player.
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }

      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopProgressBlink();

      // The rows show the playing state, so they are redrawn after the controls reset.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Hands the current playlist to the manager through the shared slot and asks it to SAVE it under
   * the playlist file name; the resulting PLAYLIST_SAVED broadcast is not acted on.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.lorlavio.tflow.Audio586389.PlaylistManager.action.SAVE", null, this,
        Audio586389_PlaylistManager.class);
    intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME",
        "Audio586389_playlist.json");
    Audio586389_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  private void startProgressBlink() {
    if (progressBlinker != null) {
      progressBlinker.start();
    }
  }

  private void stopProgressBlink() {
    // Stopping also needs the current time view, so the time is made visible again rather than
    // left hidden by the blink.
    if (progressBlinker != null && currentTimeView != null) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Tints both indicators from the modes as getShuffleMode and getRepeatMode resolve them.
   */
  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Called by the adapter when a row is tapped; the position is the playlist index.
   */
  @Override
  public final void onTrackClick(int position) {
    if (position < 0) {
      // Avoid trying to load a negative track number.
      return;
    }

    playTrackAt(position);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The item id of every entry is the track position and the group picks the action in
   * onContextItemSelected. An invalid position produces no header and no entries.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item =
          playlist.itemAt(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(
            MENU_GROUP_TRACK_INFO,
            position,
            0,
            R.string.audio_context_menu_track_info);
      } else {
        // No item at a valid position: only a generic header is shown, but the sound and share
        // entries are still added.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone is offered only with telephony, the same rule setRingtoneForItem enforces.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(MENU_GROUP_RINGTONE,
            position,
            0,
            R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION, position, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM, position, 0,
            R.string.audio_context_menu_alarm_sound);
      }

      if (contextShareEnabled) {
        menu.add(MENU_GROUP_SHARE, position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio586389_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
    // Passes "material" through to the shared ParentChecker.
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * On return from the write-settings screen, a granted permission continues the pending ringtone
   * request with the storage check; a refusal drops it. Other request codes go only to the
   * superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    // Handle changes to WRITE_SETTINGS.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Both values must still be pending; checkStorageThenSetRingtone records them again
        // itself.
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          checkStorageThenSetRingtone(pendingRequestCode,
              pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and plays its current index, or index 0 without a
   * playlist. Previous and next go to the service only while it plays this playlist; otherwise
   * they just move the local selection and redraw the rows. Shuffle toggles, and repeat cycles
   * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    int viewId = v.getId();

    if (viewId == R.id.play) {
      // Set the playlist on the service and then start
      // the service by telling it to play the current track.
      if (audioService != null) {
        // Every press replaces the service's playlist with this one and starts from index 0.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        int currentIndex =
            playlist != null ? playlist.currentIndex() : 0;

        Intent intent =
            new Intent(
                audioService.getPlayAction(),
                null,
                Audio586389.this,
                audioService.getClass());

        intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX",
            currentIndex);

        intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);

        startService(intent);

        buildEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent =
            new Intent(
                audioService.getPauseAction(),
                null,
                Audio586389.this,
                audioService.getClass());

        startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent =
            new Intent(
                audioService.getStopAction(),
                null,
                Audio586389.this,
                audioService.getClass());

        startService(intent);
      }
    } else if (viewId == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        Intent intent =
            new Intent(
                Audio586389.this.audioService.getPreviousAction(),
                null,
                Audio586389.this,
                Audio586389.this.audioService.getClass());

        startService(intent);
      } else if (playlist != null) {
        // The service is busy with another list or not bound, so only the highlighted row changes.
        playlist.previous();

        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        int errMsg = R.string.error_no_playlist;
        int duration = Toast.LENGTH_LONG;
        Toast.makeText(this, errMsg, duration).show();
      }
    } else if (viewId == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent =
            new Intent(
                Audio586389.this.audioService.getNextAction(),
                null,
                Audio586389.this,
                Audio586389.this.audioService.getClass());

        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        int errMsg = R.string.error_no_playlist;
        int duration = Toast.LENGTH_LONG;
        Toast.makeText(this, errMsg, duration).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL counts as on, so a press switches it off.
      Playlist.ShuffleMode mode = getShuffleMode();

      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();

      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * The item id carries the track position, and -1 goes straight to the superclass. Every group
   * handled here returns true, even when a precondition fails and nothing happens.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    if (itemId != -1) {
      // The context menu group id identifies the chosen action.
      int groupId = item.getGroupId();

      switch (groupId) {
        case MENU_GROUP_RINGTONE:
          if (ringtoneEnabled) {
            // The settings permission is checked first; the storage check follows it in either
            // path.
            if (canWriteSettings()) {
              checkStorageThenSetRingtone(1, itemId);
            } else {
              checkWriteSettingsThenSetRingtone(1, itemId);
            }
          }

          return true;

        case MENU_GROUP_NOTIFICATION:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              checkStorageThenSetRingtone(2, itemId);
            } else {
              checkWriteSettingsThenSetRingtone(2, itemId);
            }
          }

          return true;

        case MENU_GROUP_ALARM:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              checkStorageThenSetRingtone(3, itemId);
            } else {
              checkWriteSettingsThenSetRingtone(3, itemId);
            }
          }

          return true;

        case MENU_GROUP_SHARE:
          if (contextShareEnabled) {
            Intent shareIntent = null;
            int errMsg;

            if (playlist != null) {
              AudioItem selectedItem =
                  playlist.itemAt(itemId);

              if (selectedItem != null) {
                String message =
                    describeTrack(selectedItem);

                // An empty description falls back to "listening to" the app name.
                if (message.length() == 0) {
                  message =
                      getString(
                          R.string.listening_to,
                          AppInfo.getAppName(
                              Audio586389.this, fallbackNameResId));
                }

                shareIntent =
                    new Intent("android.intent.action.SEND");

                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
              } else {
                errMsg = R.string.error_could_not_get_selected_item;
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, errMsg, duration).show();
              }
            } else {
              errMsg = R.string.error_no_playlist;
              int duration = Toast.LENGTH_LONG;
              Toast.makeText(this, errMsg, duration).show();
            }

            if (shareIntent != null) {
              // Show share activity.
              startActivity(shareIntent);
            }
          }

          return true;

        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem =
                playlist.itemAt(itemId);

            if (audioItem != null) {
              audioItem.source.isLive();
              // Only the item is recorded here; onPrepareDialog starts the fetch task when the
              // progress dialog is prepared.
              pendingItem = audioItem;

              // Showing the progress dialog starts the task that
              // fetches the track metadata.
              showDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }

          return true;

        case MENU_GROUP_DOWNLOAD:
          if (playlist != null) {
            AudioItem item2 =
                playlist.itemAt(itemId);

            // Only downloadable items that are not live can be downloaded.
            if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
              // PendingIntents that differ only in extras are treated as the same one, so each
              // gets a new request code from IdGenerator to keep the play intents of different
              // tracks apart.
              int requestCode =
                  IdGenerator.next();

              Playlist playlist1 = playlist;
              String title = item2.title;

              Intent intent =
                  new Intent(
                      "com.lorlavio.tflow.audio.action.PLAY",
                      null,
                      Audio586389.this,
                      AudioService.class);

              intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX",
                  itemId);

              intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);

              if (playlist1 != null) {
                intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_ID",
                    playlist1.id);
              }

              // The manager prefix and the load PendingIntent let the player reload this playlist
              // when the download finishes and starts playback.
              intent.putExtra(
                  "com.lorlavio.tflow.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio586389_PlaylistManager.getActionPrefix());

              if (title != null && !title.isEmpty()) {
                intent.putExtra("com.lorlavio.tflow.extra.TITLE", title);
              }

              // Intent to reload the playlist before the download
              // starts playback.
              Intent loadIntent = Audio586389_PlaylistManager.createLoadIntent(
                  Audio586389.this,
                  "Audio586389_playlist.json");

              intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(Audio586389.this,
                      IdGenerator.next(),
                      loadIntent, 0));

              // The cache service fires this to play the track once
              // it is downloaded.
              PendingIntent playIntent =
                  PendingIntent.getService(Audio586389.this,
                      requestCode,
                      intent, 0);

              if (playIntent != null) {
                // A bound cache service downloads directly; otherwise a DOWNLOAD intent carries
                // the uri, the autoplay flag and the play PendingIntent to the unbound service.
                if (cacheService != null) {
                  cacheService.download(
                      item2.uri,
                      false,
                      true,
                      playIntent);
                } else {
                  Intent intent1 =
                      new Intent(
                          "com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
                          null,
                          getApplicationContext(),
                          AudioCacheService.class);

                  intent1.putExtra(
                      "com.lorlavio.tflow.extra.FROM_URI",
                      item2.uri);

                  intent1.putExtra(
                      "com.lorlavio.tflow.extra.AUTOPLAY",
                      true);

                  intent1.putExtra(
                      "com.lorlavio.tflow.extra.AUTOPLAY_INTENT",
                      playIntent);

                  startService(intent1);
                }

                buildEventName();
                getActivityTitleForAnalytics();
                return true;
              }

              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
            }
          }

          return true;

        case MENU_GROUP_ENQUEUE:
          if (playlist != null) {
            AudioItem item2 =
                playlist.itemAt(itemId);

            // Same downloadable rule as above, but the item is only queued, and the fallback
            // intent asks for no autoplay.
            if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
              if (cacheService != null) {
                cacheService.queueDownload(
                    item2.uri);
              } else {
                // The service is not bound; ask it to download.
                Intent intent =
                    new Intent(
                        "com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);

                intent.putExtra(
                    "com.lorlavio.tflow.extra.FROM_URI",
                    item2.uri);

                intent.putExtra(
                    "com.lorlavio.tflow.extra.AUTOPLAY",
                    false);

                startService(intent);
              }
            }
          }

          return true;

        case MENU_GROUP_CANCEL:
          // Cancelling needs a bound cache service; there is no intent fallback.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem =
                playlist.itemAt(itemId);

            if (audioItem != null) {
              cacheService.cancelDownload(
                  audioItem.uri);
            }
          }

          return true;

        case MENU_GROUP_RESUME_PLAYBACK:
        // Both groups play the track through playTrackAt; neither adds anything of its own here.
        case MENU_GROUP_PLAY_FROM_START:
          playTrackAt(itemId);
          buildEventName();
          getActivityTitleForAnalytics();
          return true;

        case MENU_GROUP_PAUSE:
          // Pause and stop act only on the track the service is playing from this playlist; a row
          // for any other track does nothing.
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist())
              && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent =
                new Intent(
                    audioService.getPauseAction(),
                    null,
                    Audio586389.this,
                    audioService.getClass());

            startService(intent);
          }

          return true;

        case MENU_GROUP_STOP:
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist())
              && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent =
                new Intent(
                    audioService.getStopAction(),
                    null,
                    Audio586389.this,
                    audioService.getClass());

            startService(intent);
          }

          return true;

        case MENU_GROUP_RESET:
          boolean changed = false;

          // If the reset item is the current player item,
          // restart it from the beginning.
          if (audioService != null && playlist != null) {
            // The current track is sought back to 0 and its progress record reset; any other track
            // only has its progress record reset, and only with a bound cache service.
            if (playlist.matches(
                audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress2(
                    playlist.getKey(itemId),
                    0);
              }

              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress2(
                  playlist.getKey(itemId),
                  0);
              changed = true;
            }

            // The rows are redrawn only when something was reset.
            if (changed) {
              RecyclerView.Adapter adapter =
                  recyclerView.getAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          return true;

        case MENU_GROUP_DELETE:
          if (playlist != null) {
            AudioItem item2 =
                playlist.itemAt(itemId);

            if (item2 != null) {
              // Deletes through the bound service, or through a DELETE intent when it is not
              // bound.
              if (cacheService != null) {
                cacheService.deleteCached(item2.uri);
              } else {
                Intent intent =
                    new Intent(
                        "com.lorlavio.tflow.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);

                intent.putExtra(
                    "com.lorlavio.tflow.extra.FROM_URI",
                    item2.uri);

                startService(intent);
              }
            }
          }

          return true;

        default:
          return super.onContextItemSelected(item);
      }
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Sets up the controls and the list, restores dialog and refresh state from the bundle, and
   * reads the auto-play extra. While the playlist manager is idle, an expandable playlist is
   * loaded from its saved file and any other playlist is built from resources and shown at once.
   * While the manager is busy, only the flags are recomputed and refresh progress shows if it is
   * expanding.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager =
        LocalBroadcastManager.getInstance(
            this);

    setToolbarTitle(R.string.Audio586389_activity_title);

    final ViewStub musicControls =
        (ViewStub) findViewById(R.id.music_controls);

    if (musicControls != null) {
      musicControls.setLayoutResource(
          R.layout.music_controls);

      // NO_ID makes the inflated view keep the id from the music_controls layout instead of taking
      // a new one.
      musicControls.setInflatedId(View.NO_ID);

      View view = musicControls.inflate();

      // Hides the stub's slot when nothing was inflated.
      if (view == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton =
          (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(Audio586389.this);
    }

    if (pauseButton == null) {
      pauseButton =
          (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(Audio586389.this);
    }

    ImageButton button;

    button = (ImageButton) findViewById(R.id.prev);

    if (button != null) {
      button.setOnClickListener(Audio586389.this);
    }

    button = (ImageButton) findViewById(R.id.next);

    if (button != null) {
      button.setOnClickListener(Audio586389.this);
    }

    button =
        (ImageButton) findViewById(R.id.indicator_shuffle);

    if (button != null) {
      button.setOnClickListener(Audio586389.this);
    }

    button =
        (ImageButton) findViewById(R.id.indicator_repeat);

    if (button != null) {
      button.setOnClickListener(Audio586389.this);
    }

    recyclerView =
        (RecyclerView) findViewById(R.id.recycler);

    // The list's size does not depend on the adapter contents, so content changes do not force a
    // new layout of the RecyclerView itself.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);

    // The fallback name is used in shared text when nothing
    // better is available.
    if (fallbackNameResId == -1) {
      fallbackNameResId = AppInfo.getAccentColor(this);
    }

    boolean userClickedNotification;

    // The bundle holds the dialog state and the refresh flags; the refresh flags may be replaced
    // below when the manager is idle.
    if (savedInstanceState != null) {
      // Restore track info dialog state.
      userClickedNotification =
          savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

      showingTrackInfo = userClickedNotification;

      lastHtml =
          savedInstanceState.getString(LAST_BAD7_HTML);

      pendingItem =
          (AudioItem) savedInstanceState
              .getParcelable(GETTING_TRACK_INFO);

      // A fetch that was still running when the activity went away counts like an open dialog when
      // the maximum age is chosen below.
      if (pendingItem != null) {
        userClickedNotification = true;
      }

      // Restore general metadata so we can show it
      // immediately and avoid a blocking task.
      trackInfoTitle =
          savedInstanceState.getString(TRACK_INFO_TITLE);

      trackInfoAlbum =
          savedInstanceState.getString(TRACK_INFO_ALBUM);

      trackInfoArtist =
          savedInstanceState.getString(TRACK_INFO_ARTIST);

      trackInfoYear =
          savedInstanceState.getString(TRACK_INFO_YEAR);

      trackInfoShoutcast =
          savedInstanceState.getString(TRACK_INFO_SHOUTCAST);

      trackInfoDescription =
          savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

      trackInfoScrollY =
          savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

      statusText =
          savedInstanceState.getString(STATUS_TEXT);

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady =
          savedInstanceState
              .getBoolean(START_PROGRESS_WHEN_ACTION_READY);

      refreshNeeded =
          savedInstanceState
              .getBoolean(NEED_REFRESH_ACTION);

      playlistExpandable =
          savedInstanceState
              .getBoolean(PLAYLIST_IS_EXPANDABLE);
    } else {
      userClickedNotification = false;
    }

    Intent intent = getIntent();

    if (intent != null) {
      autoPlayTrack =
          intent.getIntExtra(
              EXTRA_AUTO_PLAY_TRACK, -1);

      intent.getBooleanExtra(
          EXTRA_FROM_NOTIFICATION, false);
    }

    autoPlayPending = false;

    // Loading or building a playlist is skipped while the manager is already working on it; its
    // broadcast then delivers the playlist.
    if (!Audio586389_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(Audio586389.this,
              R.array.Audio586389_track_types,
              R.array.Audio586389_track_files
              );

      if (playlistExpandable) {
        refreshNeeded = true;
        // Accept a saved playlist up to a day old unless track info
        // is being shown or fetched.
        long maxAge = 0L;

        if (!showingTrackInfo && !userClickedNotification) {
          // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; 0 is passed while track info was open or
          // being fetched.
          maxAge = 24L * 60L * 60L * 1000L;
        }

        loadPlaylist(maxAge);
      } else {
        // Create a playlist from the static resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio586389/playlist_1025188_869760_586389";
        builder = builder.fromResources(this,
              R.array.Audio586389_track_files,
              R.array.Audio586389_track_titles,
              R.array.Audio586389_track_descriptions,
              R.array.Audio586389_track_types
              );
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // A playlist built from resources is complete at once, so the list is filled without
        // waiting for a broadcast.
        playlist = builder.build();

        refreshTrackList();
      }
    } else {
      // After recreation the bundle's values are kept; only a fresh start recomputes them.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(Audio586389.this,
                R.array.Audio586389_track_types,
                R.array.Audio586389_track_files
                );

        refreshNeeded = playlistExpandable;
      }

      if (Audio586389_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(
        this,
        (LinearLayout) findViewById(
            R.id.contentAdLayout));

    Display display =
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Apply the default toolbar theme. When the toolbar
    // palette is ready we will adjust the colors.
    applyToolbarTheme(-1);
  }

  /**
   * Managed dialogs are created once per id and reused until removeDialog. The track info view is
   * kept in trackInfoView so onPrepareDialog can fill it each time it is shown. Both the OK button
   * and cancel clear showingTrackInfo, so a later save does not restore a closed dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Inflate the track info layout into a child view
        LayoutInflater factory = LayoutInflater.from(this);

        View layout =
            factory.inflate(
                R.layout.audio_track_info, null);

        trackInfoView = layout;

        android.support.v7.app.AlertDialog.Builder dialogBuilder =
            new android.support.v7.app.AlertDialog.Builder(
                this);

        dialogBuilder.setTitle(R.string.track_info_dialog_title)
            .setView(layout)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog,
                  int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                });

        return dialogBuilder.create();
      }

      case DIALOG_TRACK_INFO_PROGRESS: {
        ProgressDialog progressDialog =
            new ProgressDialog(this);

        progressDialog
            .setMessage(
                getString(R.string.getting_track_info));

        progressDialog.setIndeterminate(true);

        // Cancelling aborts the fetch and removes the dialog, so the next request builds a new one
        // and starts over; with no task running, the cancel changes nothing here.
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                // Abort the metadata task.
                if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingItem = null;
                  removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
              }
            });

        return progressDialog;
      }

      default:
    }

    return super.onCreateDialog(id);
  }

  /**
   * The share item becomes an always-visible action when enabled. The refresh item is kept only
   * when refreshNeeded is set and is stored for showRefreshItem and hideRefreshItem; progress that
   * was requested before the menu existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressWhenReady) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadContentAd(
        this,
        (LinearLayout) findViewById(
            R.id.contentAdLayout));
  }

  /**
   * Cancels a running metadata fetch and drops the references; binding and receivers were already
   * released in onStop.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Repeat items need a playlist and otherwise fall through to the superclass. The shuffle items
   * change the mode and also fall through, so their return value comes from the superclass.
   * Refresh, share, stop and go-to-current-track always return true.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;

    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // The go-to-current-track item always answers with the no_current_track toast.
        int errMsg = R.string.no_current_track;
        int duration = Toast.LENGTH_LONG;
        Toast.makeText(Audio586389.this, errMsg,
            duration).show();
        return true;
      }

      case R.id.refresh: {
        // The list position is saved before expanding, so the list can return to it when the new
        // playlist arrives.
        savePlaybackState();

        expandPlaylist();

        buildEventName();
        getActivityTitleForAnalytics();

        return true;
      }

      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          return true;
        }

        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          return true;
        }

        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          return true;
        }

        break;

      case R.id.share: {
        String currentTrack = "";

        // The service's title wins unless it is empty or the no_track text, and a stream's uri is
        // appended after a space. Without a service track, the local current item is described
        // instead.
        if (audioService != null
            && audioService.hasTrack()) {
          String trackTitle2 = audioService.getTrackTitle();

          if (trackTitle2 != null
              && trackTitle2.length() > 0
              && !trackTitle2
                  .equals(getString(R.string.no_track))) {
            currentTrack = getString(R.string.listening_to,
                trackTitle2);
          }

          AudioItem item2 =
              audioService.getCurrentItem();

          if (item2 != null && item2.isStream()) {
            if (currentTrack.length() > 0) {
              currentTrack += " ";
            }

            currentTrack += item2.uri;
          }
        } else if (playlist != null
            && playlist.currentIndex() != -1) {
          currentTrack = describeTrack(playlist.currentItem());
        }

        // Nothing to describe: the text names the app instead.
        if (currentTrack.length() == 0) {
          currentTrack =
              getString(
                  R.string.listening_to,
                  AppInfo.getAppName(
                      Audio586389.this, fallbackNameResId));
        }

        Intent intent =
            new Intent("android.intent.action.SEND");

        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", currentTrack);

        startActivity(intent);
        return true;
      }

      case R.id.shuffle_mode_off:
        shuffleMode =
            Playlist.ShuffleMode.SEQUENTIAL;

        setShuffleMode(shuffleMode, null);
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent =
              new Intent(
                  audioService.getStopAction(),
                  null,
                  Audio586389.this,
                  audioService.getClass());

          startService(intent);
        }

        return true;

      default:
        break;
    }

    if (!super.onOptionsItemSelected(item)) {
      return false;
    }

    return true;
  }

  /**
   * Saves the list position each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();

    // Save the list state and playlist status.
    savePlaybackState();

    configRetained = false;
  }

  /**
   * For track info, each section shows its heading, rule and text only when its value is
   * non-empty, and the title falls back to track_has_no_title. For the progress dialog, this is
   * where the fetch for pendingItem starts: stream metadata for live items, asset metadata for
   * bundled files, remote metadata otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          View trackInfoScrollView;
          View line;
          TextView textView;

          textView =
              (TextView) trackInfoView
                  .findViewById(R.id.title_text);

          if (textView != null) {
            if (trackInfoTitle != null
                && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            } else {
              textView.setText(
                  getString(R.string.track_has_no_title));
            }
          }

          // Despite its name, trackInfoScrollView holds each section's heading view in turn; the
          // same three variables are reused for every section.
          trackInfoScrollView =
              trackInfoView
                  .findViewById(R.id.artist_heading);

          line =
              trackInfoView.findViewById(R.id.artist_line);

          textView =
              (TextView) trackInfoView
                  .findViewById(R.id.artist_text);

          if (trackInfoArtist != null &&
              trackInfoArtist.length() > 0) {
            if (trackInfoScrollView != null) {
              trackInfoScrollView.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (trackInfoScrollView != null) {
              trackInfoScrollView.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          trackInfoScrollView =
              trackInfoView
                  .findViewById(R.id.album_heading);

          line =
              trackInfoView.findViewById(R.id.album_line);

          textView =
              (TextView) trackInfoView
                  .findViewById(R.id.album_text);

          if (trackInfoAlbum != null &&
              trackInfoAlbum.length() > 0) {
            if (trackInfoScrollView != null) {
              trackInfoScrollView.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (trackInfoScrollView != null) {
              trackInfoScrollView.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          trackInfoScrollView =
              trackInfoView
                  .findViewById(R.id.year_heading);

          line =
              trackInfoView.findViewById(R.id.year_line);

          textView =
              (TextView) trackInfoView
                  .findViewById(R.id.year_text);

          if (trackInfoYear != null &&
              trackInfoYear.length() > 0) {
            if (trackInfoScrollView != null) {
              trackInfoScrollView.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (trackInfoScrollView != null) {
              trackInfoScrollView.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          trackInfoScrollView =
              trackInfoView
                  .findViewById(R.id.shoutcast_heading);

          line =
              trackInfoView
                  .findViewById(R.id.shoutcast_line);

          textView =
              (TextView) trackInfoView
                  .findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null &&
              trackInfoShoutcast.length() > 0) {
            if (trackInfoScrollView != null) {
              trackInfoScrollView.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (trackInfoScrollView != null) {
              trackInfoScrollView.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          trackInfoScrollView =
              trackInfoView
                  .findViewById(R.id.description_heading);

          line =
              trackInfoView
                  .findViewById(R.id.description_line);

          textView =
              (TextView) trackInfoView
                  .findViewById(R.id.description_text);

          if (trackInfoDescription != null &&
              trackInfoDescription.length() > 0) {
            if (trackInfoScrollView != null) {
              trackInfoScrollView.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // Restore the saved scroll position.
              ScrollView scrollView = (ScrollView) trackInfoView
                  .findViewById(R.id.scrollview);

              if (scrollView != null) {
                // Posted so the scroll runs after the dialog has laid out the new text.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (trackInfoScrollView != null) {
              trackInfoScrollView.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_TRACK_INFO_PROGRESS:
        AudioItem audioItem = pendingItem;

        if (audioItem != null) {
          // A live item whose uri equals lastHtml gets an empty-metadata dialog at once instead of
          // a new fetch.
          if (audioItem.source.isLive()) {
            if (hasNewHtml(audioItem.uri)) {
              pendingItem = audioItem;

              StreamInfoTask.Listener listener = new Audio586389TrackListener(this, audioItem);

              TrackInfoTask trackInfoTask = new StreamInfoTask(listener);
              infoTask = trackInfoTask;
              trackInfoTask.execute(new String[]{audioItem.uri});
              return;
            }

            // Show an empty metadata dialog.
            showTrackInfo(audioItem, TrackInfo2.empty());
            return;
          }

          pendingItem = audioItem;

          TrackInfoListener listener = new Audio586389TrackInfoListener(this, audioItem);

          if (audioItem.isAsset()) {
            // Read the metadata from the bundled asset.
            AssetInfoTask assetInfoTask = new AssetInfoTask(
                listener);

            infoTask = assetInfoTask;

            try {
              String uri1 = audioItem.uri;
              String folder = playlist.folder;
              String item;

              // An asset lives under the playlist folder when one is set; for example, folder
              // "music" with uri "a.mp3" opens "music/a.mp3".
              if (folder != null && !"".equals(folder)) {
                item = folder + "/" + uri1;
              } else {
                item = uri1;
              }

              assetInfoTask.execute(
                  new AssetFileDescriptor[]{getAssets().openFd(item)});
              return;
            } catch (IOException e) {
              e.printStackTrace();

              infoTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new Audio586389ShowInfoRunnable(this, audioItem));
              }

              return;
            }
          }

          RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
              listener);

          infoTask = remoteInfoTask;

          remoteInfoTask.execute(new String[]{audioItem.uri});
          return;
        }

        // No item to fetch, so the progress dialog is removed; the removal is posted so it runs
        // after the dialog has finished showing.
        if (handler != null) {
          handler.post(
              new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
              }
          );
        }

        break;

      default:
        break;
    }
  }

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu is
   * prepared, so the marks follow changes made with the buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Check the shuffle mode item.
    MenuItem shuffleMenuItem =
        menu.findItem(R.id.shuffle_mode);

    if (shuffleMenuItem != null) {
      SubMenu submenu = shuffleMenuItem.getSubMenu();

      if (submenu != null) {
        MenuItem checkedItem = submenu.findItem(
            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    // Check the repeat mode item.
    MenuItem repeatMenuItem =
        menu.findItem(R.id.repeat_mode);

    if (repeatMenuItem != null) {
      SubMenu submenu = repeatMenuItem.getSubMenu();

      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        int itemId = R.id.repeat_mode_off;

        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        MenuItem checkedItem = submenu.findItem(itemId);

        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A grant continues the ringtone request with the stored pendingTrackIndex; a denial or an empty
   * result drops it. The pending values are cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }

        break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingTrackIndex,
              RingtoneManager.TYPE_NOTIFICATION);
        }

        break;

      case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingTrackIndex,
              RingtoneManager.TYPE_ALARM);
        }

        break;

      default:
        super.onRequestPermissionsResult(requestCode,
            permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Only expandable playlists are refreshed here. The manager's saved status decides: EXPANDED
   * expands again, and SAVED loads the saved file, accepting it up to one day (86,400,000 ms) old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.resume();

      PlaylistStatus status = Audio586389_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        long d = 1L * 24L * 60L * 60L * 1000L;
        loadPlaylist(d);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is being recreated for a configuration change; onPause clears the
   * mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the fetch item, the dialog flag and the dialog's text and scroll offset, the refresh
   * flags and the title. The scroll offset is written only while the dialog is shown and its
   * scroll view exists; otherwise onCreate reads the default 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Track info state.

    if (pendingItem != null) {
      savedInstanceState.putParcelable(
          GETTING_TRACK_INFO,
          pendingItem);
    }

    savedInstanceState.putString(
        LAST_BAD7_HTML,
        lastHtml);

    savedInstanceState.putBoolean(
        SHOWING_TRACK_INFO,
        showingTrackInfo);

    // Save the current scroll position of the track info dialog.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView =
          trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();

        savedInstanceState.putInt(
            TRACK_INFO_SCROLL_Y,
            trackInfoScrollY);
      }
    }

    savedInstanceState.putString(
        TRACK_INFO_TITLE,
        trackInfoTitle);

    savedInstanceState.putString(
        TRACK_INFO_ALBUM,
        trackInfoAlbum);

    savedInstanceState.putString(
        TRACK_INFO_ARTIST,
        trackInfoArtist);

    savedInstanceState.putString(
        TRACK_INFO_YEAR,
        trackInfoYear);

    savedInstanceState.putString(
        TRACK_INFO_SHOUTCAST,
        trackInfoShoutcast);

    savedInstanceState.putString(
        TRACK_INFO_DESCRIPTION,
        trackInfoDescription);

    // Refresh action icon state.
    savedInstanceState.putBoolean(
        START_PROGRESS_WHEN_ACTION_READY,
        progressWhenReady);

    savedInstanceState.putBoolean(
        NEED_REFRESH_ACTION,
        refreshNeeded);

    savedInstanceState.putBoolean(
        PLAYLIST_IS_EXPANDABLE,
        playlistExpandable);

    savedInstanceState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Binds the player and cache services unless they are bound or a bind is pending, registers
   * every receiver whose field is null, and syncs the controls. Registering here and unregistering
   * in onStop means broadcasts are handled only while the activity is started.
   */
  @Override
  protected void onStart() {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service if not already bound.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      // The START action binds with BIND_AUTO_CREATE, so the service is created if it is not
      // running.
      Intent intent = new Intent(
          "com.lorlavio.tflow.audio.action.START", null, Audio586389.this,
          AudioService.class);

      intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheBindRequested) {
      cacheBindRequested = true;
      bindService(new Intent("com.lorlavio.tflow.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioCacheServiceReceiver == null) {
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.createClientFilter());
    }

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lorlavio.tflow.broadcast.STATE_CHANGED");

      filter.addAction("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lorlavio.tflow.broadcast.POSITION_CHANGED");
      filter.addAction("com.lorlavio.tflow.broadcast.TRACK_CHANGED");
      filter.addAction("com.lorlavio.tflow.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.lorlavio.tflow.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction(
          "com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Runs before the service connects as well, showing the no-track state until
    // onServiceConnected updates it.
    updatePlaybackUi();
  }

  /**
   * An expandable playlist is saved unless the manager is already saving or expanding it. Then the
   * sync is cancelled, both services are unbound, all receivers are unregistered and cached views
   * are dropped. The bind-requested flags make sure a bind that never connected is still undone.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Save an expandable playlist unless the playlist manager
    // is already saving or expanding it.
    if (playlistExpandable
        && !Audio586389_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheServiceBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }

    if (audioCacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Drop cached view references.
    titleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  /**
   * -1 means no swatch color, so the controls bar keeps its background; the controls are tinted
   * again in every case.
   */
  @Override
  protected void onToolbarSwatchReady(int baseColor, int swatchTheme) {
    if (baseColor != -1) {
      toolbarColor = baseColor;

      LinearLayout linearLayout;

      linearLayout =
          (LinearLayout) findViewById(R.id.music_controls);

      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(swatchTheme);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Handles intents from the
   * {@link SetRingtoneService SetRingtoneService}.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.lorlavio.tflow.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles intents from the PlaylistManager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * LOADED and EXPANDED adopt the manager's shared playlist, re-apply the saved modes, reconcile
     * it with the service and refresh the list; LOADED also saves it and syncs the controls.
     * NOT_LOADED falls back to expanding from resources. ERROR reacts only to ERROR_EXPANDING, and
     * SAVED is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Evaluated before the playlist is replaced, against the old one: true when the service
        // has no playlist or one matching the old list.
        boolean wasPlaying = audioService != null && (
            (audioService.getPlaylist() == null
                || audioService.getPlaylist().matches(playlist))
        );

        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        // This local shadows the field, which is why the field is written through
        // Audio586389.this.
        Playlist playlist = Audio586389_PlaylistManager.getSharedPlaylist();

        if (playlist != null) {
          Audio586389.this.playlist = playlist;
          // The loaded file may carry other modes, so the saved preferences are re-applied.
          Audio586389.this.playlist.repeatMode = repeat;
          Audio586389.this.playlist.shuffleMode = shuffle;

          syncServicePlaylist(Audio586389.this.playlist);
          refreshTrackList();
          updateModeIcons();
          savePlaylist();

          // A service that was on the previous list, or had none, is moved onto the new instance
          // from index 0.
          if (wasPlaying) {
            audioService.setPlaylist(Audio586389.this.playlist);
            audioService.startIndex = 0;
          }

          updatePlaybackUi();

          // A paused player on this playlist starts the blink again, because updatePlaybackUi does
          // not start it.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startProgressBlink();
          }
        }
      } else if ("com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean wasPlaying = audioService != null && ((
            audioService.getPlaylist() == null
                || audioService.getPlaylist().matches(playlist)));

        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();

        Playlist playlist = Audio586389_PlaylistManager.getSharedPlaylist();

        if (playlist != null) {
          Audio586389.this.playlist = playlist;
          Audio586389.this.playlist.repeatMode = repeat;
          Audio586389.this.playlist.shuffleMode = shuffle;

          syncServicePlaylist(Audio586389.this.playlist);
          refreshTrackList();
          updateModeIcons();

          if (wasPlaying) {
            audioService.setPlaylist(Audio586389.this.playlist);
            audioService.startIndex = 0;
          }
        }

        // Refresh progress ends whether or not a playlist arrived.
        hideRefreshItem();
      } else if (!"com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.lorlavio.tflow.Audio586389.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusText =
            intent.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS");

        if (statusText != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant, so the manager
          // must send exact constant names.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);

          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;

            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Handles broadcast messages from the {@link AudioCacheService
   * AudioCacheService}.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A download started, ended or went away: the rows show it, and a sync brings the
      // records in line with the files.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
      // startCacheSync cancels any sync in flight, so a burst of cache broadcasts leaves a single
      // sync running.
      startCacheSync();
    }
  }

  /**
   * This class accepts state change messages broadcasted from the
   * audio service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is ignored unless the service plays this playlist, so playback from another
     * list does not change these controls. STATE_CHANGED updates the buttons, blink and progress
     * for the new state and redraws the rows; the other actions update the seek position, the
     * title or the error text.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean playing = isPlayingThisPlaylist();

      if (!playing) {
        return;
      }

      if ("com.lorlavio.tflow.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra(
            "com.lorlavio.tflow.extra.STATE");
        intent.getIntExtra(
            "com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
        // valueOf needs the STATE extra to hold an exact constant name; a missing or unknown name
        // throws.
        AudioService.PlaybackState playbackState =
            AudioService.PlaybackState.valueOf(stateName);

        switch (playbackState) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }

            updatePlayPauseButtons(true);
            stopProgressBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            break;

          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopProgressBlink();

            // The title is blanked only when it shows a real title, so the no_track text stays.
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopProgressBlink();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startProgressBlink();
            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.lorlavio.tflow.broadcast.POSITION_CHANGED"
          .equals(action)) {
        if (seekBar != null) {
          int position =
              intent.getIntExtra("com.lorlavio.tflow.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        String trackTitle =
            intent.getStringExtra("com.lorlavio.tflow.extra.NOW_PLAYING_TEXT");

        // Empty text shows no_track. After a stop, text that still arrives blanks the title
        // instead of showing stale now-playing text.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          // Discard text that arrives after stopping if a track
          // title was already set.
          if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            trackTitle = "";
          }
        }

        setTrackTitle(trackTitle);
      } else if (!"com.lorlavio.tflow.broadcast.TRACK_CHANGED".equals(action)
          && "com.lorlavio.tflow.broadcast.ERROR".equals(action)) {
        String errorText =
            intent.getStringExtra("com.lorlavio.tflow.extra.ERROR_MESSAGE");

        if (errorText != null) {
          setTrackTitle(errorText);
        }
      }
    }
  }

  /**
   * Created and registered in onStart only when null; onStop unregisters it and sets it back to
   * null.
   */
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /** Brings the rows' cache records in line with the files and the player, off the main thread. */
  private void startCacheSync() {
    // cancel(true) interrupts the old task, and its loop checks isCancelled before each item, so
    // it stops early.
    if (cacheSyncTask != null)
      cacheSyncTask.cancel(true);
    cacheSyncTask = new CacheSyncTask();
    // The task reads the activity's fields directly, so activity must be set before execute.
    cacheSyncTask.activity = this;
    // execute uses AsyncTask's default serial executor, so the new sync runs after the cancelled
    // one returns.
    cacheSyncTask.execute();
  }

  /**
   * Reconciles the cache record of each playlist item with the cached files and, when the service
   * is bound, with the player state. It reports whether any record changed, and onPostExecute
   * redraws the rows only in that case.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio586389 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      AudioCacheService cacheService = activity.cacheService;
      boolean changed = false;

      // Sync the cache status of every playlist item with the
      // cached files and the player state.
      if (playlist != null && cacheService != null) {
        // Both network checks are taken once per run, so every item is judged by the same values.
        boolean cacheUsable = NetworkState.canUseCache();
        boolean networkAvailable = NetworkState.isConnected();

        if (activity.audioService != null) {
          // When the service plays another list, currentItem is AudioItem.empty(), so item.matches
          // compares against the empty item.
          boolean playing =
              activity.playlist.matches(activity.audioService.getPlaylist());

          AudioItem currentItem =
              playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();

          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.itemAt(i);

            if (item != null) {
              String uri = item.uri;
              boolean sameItem = item.matches(currentItem);

              if (cacheService.isTracked(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);

                // A flagged entry keeps its flag only while the cache can be used and the
                // cached file exists.
                if (cacheItem.pinned) {
                  // Clear the flag if the cached file is gone.
                  if (!(cacheUsable && activity.cachedFileExists(cacheItem.path))) {
                    cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state ==
                    CacheItem.CacheState.DOWNLOADED) {
                  if (cacheUsable && activity.cachedFileExists(cacheItem.path)) {
                    cacheService.setItemFlag(uri, true);
                  } else {
                    cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                CacheItem.CacheState status = cacheItem.state;

                // Queued entries are handed to the download queue again once the network is
                // available.
                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() &&
                      !item.source.isLive()) {
                    cacheService.queueDownload(item.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING
                    || status == CacheItem.CacheState.STREAMING)
                    && (!playing || !sameItem)) {
                  // The item is no longer being played.
                  cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // Mirror the player state on the current item.
              if (playing && sameItem) {
                // Playing maps to STREAMING or PLAYING, and paused to PAUSED; any other player
                // state leaves the record unchanged.
                CacheItem.CacheState updateStatus = null;

                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    updateStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    updateStatus = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  updateStatus = CacheItem.CacheState.PAUSED;
                }

                if (updateStatus != null) {
                  cacheService.setItemStatus(uri, updateStatus);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound player only the file and flag checks run; the play states are left
          // unchanged.
          int count = activity.playlist.size();

          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.itemAt(i);

            if (item != null) {
              String uri = item.uri;

              if (cacheService.isTracked(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);

                if (cacheItem.pinned) {
                  // Clear the flag if the cached file is gone.
                  if (!(cacheUsable && activity.cachedFileExists(cacheItem.path))) {
                    cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheUsable && activity.cachedFileExists(cacheItem.path)) {
                    cacheService.setItemFlag(uri, true);
                  } else {
                    cacheService.setItemStatus(uri,
                        CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;

      // Redraws only when the run changed a record, was not cancelled and the list still exists.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter =
            activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
