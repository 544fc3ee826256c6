/*
 * Shows a list of audio tracks and controls playback through a bound AudioService, with a second
 * binding to AudioCacheService for downloaded copies. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved by Audio586399_PlaylistManager, which answers with
 * local broadcasts. AudioService broadcasts drive the seek bar, the title and the play/pause
 * buttons. Shuffle and repeat choices are kept in shared preferences and pushed into both the
 * local playlist and the service's playlist. Bindings and receivers are set up in onStart and
 * released in onStop, and a background CacheSyncTask matches each row's cache record to the files
 * on disk and to the current playback.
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
 * Activity that acts as the click listener for the transport buttons and as the row click and row
 * menu callback for PlaylistAdapter, so every control on the screen leads back into this class.
 */
public class Audio586399 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Shared by every instance and used only by isParentReachable, which asks it whether the
     * parent screen can be reached under the "material" style.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    private static boolean defaultEnabled = true;
    /**
     * Each menu flag is checked twice: once when the row's context menu is built and again when
     * the choice is handled. Clearing a flag therefore both hides the entry and ignores a stale
     * selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When set, the toolbar share item is pinned as an action icon; when cleared,
     * onCreateOptionsMenu removes the item entirely.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Request code for startActivityForResult on the system write-settings screen. Its value of 50
     * keeps it apart from the storage permission codes 1 to 3, so onActivityResult can recognise
     * it.
     */
    @SuppressWarnings("MagicNumber")
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These storage request codes also select the sound type.
     * requestStoragePermissionThenSetRingtone and onRequestPermissionsResult map 1 to a ringtone,
     * 2 to a notification sound and 3 to an alarm sound.
     */
    private static final int REQUEST_READ_STORAGE_RINGTONE = 1;
    private static final int REQUEST_READ_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_READ_STORAGE_ALARM = 3;

    /**
     * Ids for the managed showDialog API. Id 3 is the indeterminate progress dialog that starts a
     * fetch, and id 2 is the dialog that displays the fetched track details.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected. onCreateTrackMenu adds only the track
     * info, ringtone, notification, alarm and share groups.
     */
    private static final int MENU_CACHE = 11;
    private static final int MENU_CACHE_RETRY = 12;
    private static final int MENU_CACHE_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_CACHED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_CACHE_PLAYBACK_POSITION = 18;
    private static final int MENU_REMOVE_FROM_CACHE = 19;

    /**
     * -1 means not resolved yet. onCreate replaces it with the app accent colour, which is later
     * passed to AppInfo.getAppName when building share text.
     */
    int themeColor = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These two fields carry a pending "set as sound" request across the write-settings screen,
     * the rationale dialog and the runtime permission prompt. A value of -1 means nothing is
     * pending, and every end of that chain resets both fields.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set as soon as bindService is called, before onServiceConnected sets serviceBound. This
     * stops onStart and playTrack from binding twice, and onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created during construction, so it posts to the thread that built the activity.
     * showTrackInfo and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by either onServiceConnected or setupPlaylistView, whichever runs when both
     * the playlist and the service are present.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, whose expanded action view acts as the progress indicator. It is
     * null before the menu is built or when the refresh item has been removed.
     */
    private MenuItem refreshItem;

    /**
     * Both colours start at the same default and are replaced by applyToolbarTheme. Active tints
     * the transport controls and texts, and inactive tints shuffle and repeat when they are off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    /**
     * Inflated once in onCreateDialog and kept, so that onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info fields below are written to the instance-state bundle and read back in
     * onCreate, so an open info dialog survives recreation with the same text and scroll position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with an item's URI by differsFromLastHtml; a match skips the stream fetch. It is
     * volatile, so a write from another thread is visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Set when progress was requested before the menu existed. onCreateOptionsMenu then starts the
     * progress once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is true only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that Audio586399_PlaylistManager must
     * expand, rather than one built directly from the arrays.
     */
    private boolean playlistExpandable;

    private boolean serviceBound = false;

    private Playlist playlist;
    private AudioCacheApi pendingLoader;
    AudioItem pendingItem;
    private CacheSyncTask cacheSyncTask;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the value returned by bindService in onStart, so a bind that fails is tried again on
     * the next start.
     */
    private boolean cacheServiceBound;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Flipped on every blink tick. The value is read before it is flipped, so the first tick after
     * start hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * The text most recently passed to setTrackTitle. The receivers compare it with the "no track"
     * string to decide whether a real title should be blanked or replaced.
     */
    private String statusText;
    /**
     * Created once and reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    private AudioService audioService;

    private AudioCacheService audioCacheService;

    /**
     * Set to true when a configuration change retains state, and reset in onPause.
     */
    private boolean configChanging;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cached title view. It is set back to null in playTrack and onStop, which makes
     * refreshPlaybackUi write the service's title again unconditionally.
     */
    private TextView trackTitleView;

    private int toolbarColor;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Broadcast receiver for status messages sent by the AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();

            // Broadcasts about a playlist other than the one on screen are ignored, so another
            // screen's playback cannot change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lorlavio.tflow.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName;
                AudioService.PlaybackState oldState;

                stateName = intent.getStringExtra("com.lorlavio.tflow.extra.STATE");
                intent.getIntExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlaybackState constant. If the extra is
                // missing, valueOf throws a NullPointerException, and an unknown name throws an
                // IllegalArgumentException.
                oldState = AudioService.PlaybackState.valueOf(stateName);
                switch (oldState) {
                    case Playing:
                        // refreshPlaybackUi sets the seek bar maximum to the track duration and
                        // schedules progressUpdater, which then keeps the bar moving while the
                        // track plays.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A blinking elapsed time is the only pause indicator; stopBlinking in the
                        // other states makes the time visible again.
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop, a real title is blanked, while the "no track" placeholder
                        // is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Shows the title while the player prepares and zeroes the progress,
                        // because no duration or position is known yet.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter;

                // Rows show per-track playback state, so every state change redraws them.
                adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorlavio.tflow.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition;

                    // The position arrives in the same units as the seek bar maximum, which comes
                    // from getDuration. TimeFormatter turns it into the elapsed-time label.
                    seekPosition = intent.getIntExtra("com.lorlavio.tflow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;

                text = intent.getStringExtra("com.lorlavio.tflow.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" placeholder. Otherwise, when the service is
                // stopped and a real title is showing, the new text is replaced by a blank, so a
                // stopped player shows nothing rather than a stale track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.lorlavio.tflow.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorlavio.tflow.broadcast.ERROR".equals(action)) {
                String errorMessage;

                // An error message from the service takes the title's place. Because it goes
                // through setTrackTitle, it is also stored in statusText.
                errorMessage = intent.getStringExtra("com.lorlavio.tflow.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives every broadcast matched by AudioCacheService.createClientFilter. It is registered
     * in onStart and removed in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download started, ended or went away: the rows show it, and a sync brings the
            // records in line with the files.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            startCacheSync();
        }
    }

    // Broadcast receiver for status updates from the SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorlavio.tflow.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the answers to the LOAD, EXPAND and SAVE requests sent to
     * Audio586399_PlaylistManager. A playlist that was not loaded falls back to an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;

            action = intent.getAction();
            if ("com.lorlavio.tflow.Audio586399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist loadedPlaylist;
                boolean doFix;

                // doFix is worked out from the old playlist before it is replaced. It is true only
                // with a connected service whose playlist is empty or matches the playlist shown
                // so far, so the service is moved onto the new object only when it was already
                // playing this screen's list.
                doFix = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().matches(playlist)) {
                            doFix = true;
                        }
                    } else {
                        doFix = true;
                    }
                }

                // The repeat and shuffle modes stored in preferences override whatever the loaded
                // playlist carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio586399_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before setupPlaylistView, so the carried-over
                    // current index is already set when the adapter binds. savePlaylist then
                    // writes the modes back to the file.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (doFix) {
                        // doFix can only be true with a connected service, so audioService is not
                        // null here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Rebuilding the UI stops blinking. If the service is paused on this playlist,
                    // blinking is turned back on.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.lorlavio.tflow.Audio586399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file was missing or too old, so the playlist is rebuilt from
                // resources. expandPlaylist also starts the progress indicator.
                expandPlaylist();
            } else if ("com.lorlavio.tflow.Audio586399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist loadedPlaylist;
                boolean doFix;

                doFix = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().matches(playlist)) {
                            doFix = true;
                        }
                    } else {
                        doFix = true;
                    }
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio586399_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIcons();
                    if (doFix) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopProgressAction();
            } else if ("com.lorlavio.tflow.Audio586399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorlavio.tflow.Audio586399.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error;

                // The STATUS extra holds a PlaylistStatus name. Only an expand failure stops the
                // progress, because only an expand starts it.
                error = intent.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status;

                    status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgressAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Client connection to the AudioService
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceRef. If that yields null, audioService
            // stays null and the null checks that follow skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Initialize UI widgets
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // An empty service gets this playlist without auto-play. A matching service playlist
            // is adopted as the shared instance, so both sides see the same index and state. A
            // service playing a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist;

                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter;

                    adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                    startCacheSync();
                }

                // Covers the case where the playlist was built before the service connected.
                // setupPlaylistView covers the reverse order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    // Client connection to the AudioCacheService
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            // Both file calls run before startCacheSync, so the first sync queries a service that
            // has already been set up with these files.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio586399_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A loader tied to the cache service is dropped together with the binding.
            pendingLoader = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view, so the label flashes while playback is paused.
     * BlinkController sets the timing, and stopBlinking forces the label visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second. It schedules itself again only while the
     * service reports playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition;

                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    // A position of -1 means unknown. SeekBar limits progress to the range 0 to
                    // max, so the bar shows 0, and the label is set to 0:00.
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the controls, restores saved state, then gets the playlist either straight from
     * resources or through the playlist manager. The saved state is restored before the playlist
     * is requested because it decides how old a cached playlist may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean savedShowingTrackInfo;
        boolean savedGettingTrackInfo;

        savedShowingTrackInfo = false;
        savedGettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586399_activity_title);

        ViewStub stub;

        // The controls layout is inflated into the stub. NO_ID leaves the inflated root with the
        // id from its own layout instead of giving it the stub's id.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View view;

            view = stub.inflate();
            if (view == null) {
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

        ImageButton ibutton;

        ibutton = (ImageButton) findViewById(R.id.prev);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }
        ibutton = (ImageButton) findViewById(R.id.next);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }

        ibutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }
        ibutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }

        // The list view is used without null checks in many places from here on, so the layout
        // must contain it.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            // Key names must match the ones written in onSaveInstanceState.
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending item means a track info fetch was running when the activity was destroyed.
            // The same flag that forces a playlist reload below is set from it.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedGettingTrackInfo = true;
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
                // Restores the title text right away, so the bar does not flash the placeholder
                // before the service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent;

        intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, the playlist is requested now. When it is still working from
        // an earlier instance, this instance only reattaches, and the outcome comes through
        // PlaylistManagerReceiver.
        if (!Audio586399_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio586399_track_types, R.array.Audio586399_track_files);
            if (playlistExpandable) {
                long maxAge;

                // Allow a cached playlist up to a day old, but force a reload
                // while track info is shown or being fetched.
                maxAge = 86400000L;
                if (showingTrackInfo || savedShowingTrackInfo || savedGettingTrackInfo) {
                    maxAge = 0L;
                }
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder;
                Playlist.PlaylistBuilder tracksBuilder;

                builder = new Playlist.PlaylistBuilder(this);
                // The same key is used in expandPlaylist. Both builders must agree on it so the
                // list refers to the same playlist.
                builder.key = "Audio586399/playlist_1025188_869760_586399";
                tracksBuilder = builder.fromResources(this, R.array.Audio586399_track_files,
                        R.array.Audio586399_track_titles,
                        R.array.Audio586399_track_descriptions,
                        R.array.Audio586399_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The activity class name serves as the playlist id, and MENU_CACHE sends it as
                // the PLAYLIST_ID extra.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                setupPlaylistView();
            }
        } else {
            // After recreation these values were already restored from the bundle. Only a fresh
            // start recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio586399_track_types, R.array.Audio586399_track_files);
                needRefreshAction = playlistExpandable;
            }

            // PlaylistManager is working.  Did it expand?
            if (Audio586399_PlaylistManager.isExpanding(this)) {
                // startProgressAction defers the indicator if the menu has not been built yet.
                startProgressAction();
            }
        }

        // The volume keys adjust the music stream on this screen, even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout;
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the colours are taken from the toolbar theme. onToolbarSwatchReady may replace
        // them later.
        applyToolbarTheme(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear the flag, so a later recreation neither
                                // reopens the dialog nor forces a playlist reload.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the fetch and clears pendingItem, so
                        // onSaveInstanceState does not store it. removeDialog makes the next
                        // showDialog create a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than inMaxAge
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long inMaxAge) {
        Intent intent;

        intent = new Intent("com.lorlavio.tflow.Audio586399.PlaylistManager.action.LOAD", null, this,
                Audio586399_PlaylistManager.class);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586399_playlist.json");
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS", inMaxAge);
        startService(intent);
    }

    /**
     * Gives the manager an empty playlist carrying this screen's key, modes and id, then asks it
     * to fill that playlist from the resource arrays and save it. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistBuilder builder;

        intent = new Intent("com.lorlavio.tflow.Audio586399.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio586399_PlaylistManager.class);
        builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio586399/playlist_1025188_869760_586399";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio586399_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586399_track_files);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586399_track_titles);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio586399_track_descriptions);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio586399_track_types);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586399_playlist.json");
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startProgressAction();
    }

    /**
     * The current playlist is handed to the manager before the SAVE request is started, so the
     * service has something to write when the request arrives.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.lorlavio.tflow.Audio586399.PlaylistManager.action.SAVE", null, this,
                Audio586399_PlaylistManager.class);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586399_playlist.json");
        Audio586399_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows share as an icon or removes it. Keeps refresh only when the playlist can be
     * re-expanded, and starts any progress that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item;

            item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgressAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Lower-cases the literal and yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The time view is looked up on first use and cached. If it is missing from the layout, the
     * call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Empty or null messages are dropped. Otherwise the single shared toast gets the new text and
     * is shown again.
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
     * The argument means "playing". For example, true with this screen's playlist in the service
     * hides play and shows pause; true with another playlist, or false, shows play and hides
     * pause.
     */
    private void updatePlayPauseButtons(boolean playShowing) {
        boolean showPlay;

        showPlay = false;
        if (playShowing) {
            if (isPlayingCurrentPlaylist()) {
                showPlay = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share line. For title "Song", artist "A", no album and year "2001" the inner text
     * is "Song (A, 2001)". An online item appends a space and its URL. With no title only the URL
     * is used. The text is wrapped in the listening_to format; an empty text gives an empty result.
     */
    private String buildTrackLabel(AudioItem item) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        String result;
        String title;
        String artist;
        String album;
        String year;

        result = "";

        if (item != null) {
            title = item.title;
            artist = item.artist;
            album = item.album;
            year = item.year;

            if (title != null && title.length() > 0) {
                hasArtist = false;
                hasAlbum = false;
                hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // With only album "B" and year "1999", the inner text is "Song (B, 1999)". With
                // only a year, it is "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " ";
                    result += "(";

                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", ";
                            result += album;
                        }
                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";

                } else {
                    result = title;
                }

                // Streams get their URI after the label, for example "Song (A) " followed by the
                // stream URI.
                if (item.isStream()) {
                    // An online item.  Add the url.
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // Only a non-empty result is wrapped in the listening_to format; callers treat an empty
        // string as "nothing to share".
        result = result.length() > 0 ? getString(R.string.listening_to, result) : "";

        return result;
    }

    /**
     * SHUFFLE only recolours the drawable that is already set. The other modes set the shuffle
     * drawable again and dim it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton button;

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local playlist and mirrors the mode into the service's playlist. It then
     * updates the icon, stores the mode and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist servicePlaylist;

        servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when isSameOrder reports a different order, so
                // a list shared with the screen is not shuffled a second time.
                if (playlist == null || !servicePlaylist.isSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences;
        preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit;

            edit = preferences.edit();
            if (edit != null) {
                // The shuffle mode is stored under "PLAYLIST_MODE", which getShuffleMode reads
                // back. commit writes synchronously, so an immediate read sees the new value.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView image;

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (newMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(AttrResolver.resolveColor(
                            this, R.attr.colorPrimary));
                    image.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Repeat is applied to the service first, then to the local playlist, the icon and the stored
     * "REPEAT_MODE" preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences;
        preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit;

            edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Uses a fixed file name rather than getPreferences, so the modes are kept apart from the
     * per-activity list position that savePlaybackState writes.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.lorlavio.tflow.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences pref;
        Playlist.RepeatMode result;

        pref = getAppPrefs();
        result = null;

        if (pref != null) {
            // A stored name wins, and OFF is the default when nothing is stored. An unknown stored
            // name makes valueOf throw.
            result = Playlist.RepeatMode.valueOf(
                    pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences pref;
        Playlist.ShuffleMode result;

        pref = getAppPrefs();
        result = null;

        if (pref != null) {
            result = Playlist.ShuffleMode.valueOf(
                    pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * The central check for whether the service is playing the playlist shown here. It is false
     * without a service or a playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result;

        result = false;
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row so setupPlaylistView can scroll back to it. NO_POSITION,
     * for example when no row is fully visible, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index;

            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences;

            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor;

                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playback state and current track go into the same per-activity file as
                        // the list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Carry the service's current track over to a newly loaded playlist and
     * hand that playlist to the service.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currPlaylist;

            currPlaylist = audioService.getPlaylist();
            if (currPlaylist != null) {
                Playlist.logState();
                if (!currPlaylist.isSame((Object) playlist)) {
                    if (!currPlaylist.matches(loadedPlaylist)) {
                        // The service is playing some other playlist, so neither its list nor the
                        // loaded list's index is changed.
                        return;
                    }

                    int index;

                    index = currPlaylist.currentIndex();
                    // The service's recorded index is trusted only while it still points at the
                    // service's current item. Otherwise the item is searched for, first by
                    // identity and then by URI.
                    if (index == -1
                            || !AudioItem.areSame(currPlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem item;

                        item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded list's own position as
                    // it is.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded list takes over the service's playback state, so rows and buttons
                // match what is really playing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads the service field once into a local, so a disconnect on the main thread between the
     * check and the use cannot change the reference. This matters because CacheSyncTask calls it
     * off the main thread.
     */
    private boolean cachedFileExists(String path) {
        final AudioCacheService cacheService = audioCacheService;
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    /**
     * On return from the write-settings screen, the permission is checked again instead of relying
     * on resultCode. If granted, the chain goes on to the storage step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSetRingtone(
                            permissionRequestCode,
                            pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result;

        result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(
                    this);
        }

        return result;
    }

    /**
     * Stores the pending request, explains why it is needed, and on OK opens the system
     * write-settings screen for the app's own package.
     */
    private void requestWriteSettingsThenSetRingtone(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_NEGATIVE:
                                // "Cancel"
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // "OK"
                            {
                                Intent intent;

                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:"
                                        + "com.lorlavio.tflow"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                // Unexpected click; treat as "Cancel."
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The same click listener receives both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Without a TelephonyManager, telephony is assumed. PHONE_TYPE_NONE reports a device without a
     * phone radio.
     */
    private boolean hasTelephony() {
        boolean result;

        result = true;

        // Determine if telephony is available.
        if (result) {
            TelephonyManager tm;

            tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            result = true;

            if (tm != null) {
                result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            }
        }

        return result;
    }

    /**
     * Checks, in order: storage is mounted, a playlist exists, the index is valid, the item is not
     * a live stream, and a ringtone is not requested without telephony. Only then does
     * SetRingtoneService get the item, folder and type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state;
        state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;

                item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();

                    } else {
                        Intent intent;

                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorlavio.tflow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types the menu offers. Any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * If write-storage permission is already granted, the sound is set at once and the pending
     * state is cleared. Otherwise the system prompt is shown, preceded by a rationale dialog when
     * the platform asks for one, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermissionThenSetRingtone(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        // We need to be able to write the external storage.
        int permissionCheck;

        permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        // "Cancel"
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        // "OK"
                                        ActivityCompat.requestPermissions(Audio586399.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode
                                        );

                                        break;
                                    default:
                                        // Unexpected click; treat as a "Cancel."
                                    {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The ringtone is set when the permission response arrives.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            int ringtoneType;

            // The request code picks the sound type. An unknown code sets nothing but still clears
            // the pending state.
            switch (requestCode) {
                case REQUEST_READ_STORAGE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_READ_STORAGE_NOTIFICATION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(index, ringtoneType);
                    break;
                case REQUEST_READ_STORAGE_ALARM:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(index, ringtoneType);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586399_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result;
        result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stops the blink timer, cancels any info fetch and drops the service reference, so late
     * callbacks see null. Unbinding and receiver removal have already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /*
     * Callback for clicking on a list entry.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Only acts once the time view is known. The view is forced visible so that a blink in
     * progress cannot leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Start playing the track at the given position.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item;

        item = null;
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                Intent intent;

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached view makes refreshPlaybackUi write the new title
                // unconditionally.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the UI right away.
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item;

            item = playlist.itemAt(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId;
        int groupId;

        itemId = item.getItemId();
        // A context menu item with item id -1 is passed to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        groupId = item.getGroupId();
        switch (groupId) {
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem;

                    audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Stores the item and opens the progress dialog. onPrepareDialog then
                        // starts the matching fetch task.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Writing system settings is checked first, storage permission second. Either
                    // step may wait for the user before the sound is set.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetRingtone(
                                REQUEST_READ_STORAGE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsThenSetRingtone(
                                REQUEST_READ_STORAGE_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetRingtone(
                                REQUEST_READ_STORAGE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsThenSetRingtone(
                                REQUEST_READ_STORAGE_NOTIFICATION, itemId);
                    }
                }
                break;
            case MENU_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSetRingtone(
                                REQUEST_READ_STORAGE_ALARM, itemId);
                    } else {
                        requestWriteSettingsThenSetRingtone(
                                REQUEST_READ_STORAGE_ALARM, itemId);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    String itemText;
                    Intent intent;

                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.itemAt(itemId);
                        if (audioItem != null) {
                            itemText = buildTrackLabel(
                                    audioItem);
                            // When there is no label, the app name is shared in the same
                            // listening_to format.
                            if (itemText.length() == 0) {
                                itemText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Builds the PLAY request that AudioCacheService fires once the download finishes. It
            // carries the track, playlist id, manager prefix, title and a pending LOAD request, so
            // the service can reload the playlist before playing.
            case MENU_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem;
                    trackItem = playlist.itemAt(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                        int reqId;
                        // Pending intents that differ only in extras are treated as the same, so
                        // fresh request codes from IdGenerator keep each download's play request
                        // separate.
                        reqId = IdGenerator.next();

                        // Play intent that the AudioCacheService sends once the download completes.
                        Intent intent;
                        Playlist idPlaylist;
                        String title;
                        idPlaylist = playlist;
                        title = trackItem.title;
                        intent = new Intent("com.lorlavio.tflow.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
                        if (idPlaylist != null) {
                            intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_ID", idPlaylist.id);
                        }
                        intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio586399_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.lorlavio.tflow.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio586399_PlaylistManager.createLoadIntent(this,
                                "Audio586399_playlist.json");
                        intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi;
                        pi = PendingIntent.getService(this,
                                reqId,
                                intent,
                                0);

                        if (pi != null) {
                            if (audioCacheService != null) {
                                // A bound service is called directly. Otherwise a DOWNLOAD intent
                                // carries the same autoplay request.
                                audioCacheService.download(trackItem.uri, false, true, pi);
                            } else {
                                Intent downloadIntent;
                                downloadIntent = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.lorlavio.tflow.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Retry queues the download again without autoplay. It goes through the bound service
            // when possible, or through a DOWNLOAD intent.
            case MENU_CACHE_RETRY: {
                if (playlist != null) {
                    AudioItem trackItem;
                    trackItem = playlist.itemAt(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.uri);
                        } else {
                            Intent downloadIntent;
                            downloadIntent = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.lorlavio.tflow.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case MENU_CACHE_CANCEL: {
                // Cancelling needs the bound service; without it, the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem;
                    trackItem = playlist.itemAt(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            case MENU_PLAY:
            case MENU_PLAY_CACHED:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE:
                if (audioService != null) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent;
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_STOP:
                if (audioService != null) {
                    if (playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent;
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_RESET_CACHE_PLAYBACK_POSITION: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean changed;

                        changed = false;
                        // For the track the service is playing, the player seeks to 0 and the
                        // stored position is reset. For any other row, only the stored position is
                        // reset, which needs the cache service. Rows are redrawn only if something
                        // changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getKey(itemId), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getKey(itemId), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter;
                            adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;
            }
            case MENU_REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem;
                    trackItem = playlist.itemAt(itemId);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            // Deletion goes through the bound service if there is one, otherwise
                            // through a DELETE intent.
                            audioCacheService.deleteCached(trackItem.uri);
                        } else {
                            Intent deleteIntent;
                            deleteIntent = new Intent("com.lorlavio.tflow.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorlavio.tflow.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Expands the refresh item's action view as the progress indicator. If the menu is not built
     * yet, it sets a flag that onCreateOptionsMenu checks.
     */
    private void startProgressAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopProgressAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @SuppressWarnings({"StringConcatenationMissingWhitespace", "MagicNumber"})
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skips filling when the flag was cleared or the dialog view was never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing title falls back to the "no title" text; the other sections are
                    // hidden when empty.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headerView;
                View lineView;

                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each detail section has a heading, a divider and a text. All three are shown or
                // hidden together, so an empty value leaves no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView;
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout has measured the text; an
                            // earlier scroll would have no content height to move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch that fits the item. When the fetch finishes, showTrackInfo
                // replaces this progress dialog with the info dialog.
                if (pendingItem != null) {
                    final AudioItem audioItem;

                    audioItem = pendingItem;
                    if (audioItem.source.isLive()) {
                        // A live item whose URI equals lastBadHtml is not fetched again; the
                        // details already known are shown at once.
                        if (differsFromLastHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            final StreamInfoTask.Listener listener = new Audio586399TrackListener(this, audioItem);

                            StreamInfoTask streamInfoTask;

                            streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            // Show what info we have.
                            handler.post(new Audio586399ShowInfoRunnable(this, audioItem));
                        }
                    } else {
                        pendingItem = audioItem;

                        final TrackInfoListener listener = new Audio586399TrackInfoListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask infoTask;

                            infoTask = new AssetInfoTask(listener);
                            trackInfoTask = infoTask;
                            try {
                                String filePath;
                                String newFolder;

                                // Asset paths are resolved relative to the playlist folder. For
                                // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                                filePath = audioItem.uri;
                                newFolder = playlist.folder;

                                if (newFolder != null && !"".equals(newFolder)) {
                                    filePath = newFolder + "/" + filePath;
                                }
                                infoTask.execute(
                                        new AssetFileDescriptor[]{
                                                getAssets().openFd(filePath)
                                        }
                                );
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // details already known are shown.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio586399ShowInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Not an asset; read the remote resource.
                            RemoteInfoTask infoTask;

                            infoTask = new RemoteInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(
                                    new String[]{
                                            audioItem.uri
                                    }
                            );
                        }
                    }
                } else {
                    // With nothing to fetch, for example after a cancel, the progress dialog is
                    // removed on a later message rather than inside this callback.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Fills the dialog fields for a stream. With stream data, the title is the item title, a blank
     * line, then the stream title, and the status block lists online state, listeners, peak,
     * maximum and bitrate. Artist, album and year are cleared so their sections are hidden.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        // TrackInfo2.empty() is compared by reference, so only that exact object counts as "no
        // data".
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String sep;
            sep = System.getProperty("line.separator");

            if (trackInfo.getStreamTitle().length() > 0) {
                trackInfoTitle = audioItem.title + sep + sep + trackInfo.getStreamTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            trackInfoShoutcast = getString(trackInfo.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += sep;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners);
            trackInfoShoutcast += sep;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            trackInfoShoutcast += sep;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            trackInfoShoutcast += sep;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";

        trackInfoAlbum = "";

        trackInfoYear = "";

        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state right away. Then, on the handler's thread, it swaps the progress
     * dialog for the info dialog with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml. For example, "u" against a
     * lastBadHtml of "u" gives false, and against null gives true.
     */
    private boolean differsFromLastHtml(String htmlString) {
        boolean result;

        result = true;

        if (htmlString == null || htmlString.equals(lastBadHtml)) {
            result = false;
        }

        return result;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they follow changes made with the icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        SubMenu submenu;
        MenuItem item;
        int itemId;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode;
                mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Return true if the menu was handled; false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the list position before the list is rebuilt, so setupPlaylistView can
                // scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's own title, with a stream's URI appended. If the service
                // has no track, the current playlist item's label is used, and if that is empty
                // too, the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isStream()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.currentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                Intent intent;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;

                break;
            }
            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The shuffle cases leave handled false, so the superclass also receives these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Binds both services, registers the four local receivers, then redraws the controls. The
     * service binding carries a START action and player type 0.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the AudioService.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent;
            intent = new Intent("com.lorlavio.tflow.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.lorlavio.tflow.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and sets the fields back to null, so a restart registers them once more.
        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.createClientFilter());
        }

        /*
         * Register broadcast receivers for status messages from the AudioService.
         */
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.lorlavio.tflow.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorlavio.tflow.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorlavio.tflow.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorlavio.tflow.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorlavio.tflow.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.lorlavio.tflow.Audio586399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorlavio.tflow.Audio586399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorlavio.tflow.Audio586399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorlavio.tflow.Audio586399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorlavio.tflow.Audio586399.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the sync, unbinds
     * both services, removes the receivers, and drops cached views, which refreshPlaybackUi looks
     * up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio586399_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinds when a bind is either complete or still waiting, and then resets both flags.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopProgressAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so that recreation restarts the fetch and forces a fresh
        // playlist load.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog. Otherwise the value restored earlier is
        // kept and saved only if it was set before.
        if (showingTrackInfo && trackInfoView != null) {
            View view;
            view = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * When coming back to a stopped activity, an expanded playlist is expanded again and a saved
     * one is loaded with the one-day limit. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status;
            status = Audio586399_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Looks the seek bar up again on every call because onStop clears it. Without a service, or
     * when the service plays another list, everything is reset to the idle display; otherwise the
     * bar, times, title and buttons follow the service.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter;
                adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // After playTrack or onStop the title is always rewritten. Otherwise it is
                    // rewritten only over the placeholder, so an error message or a stop blank
                    // stays in place.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    } else if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPosition;

                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTime(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Start a timer to update the progress every second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this screen's
                        // list. The time label follows the drag in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then syncs cache
     * records, restores the saved row, and runs a pending auto-play.
     */
    private void setupPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio586399));
        } else {
            PlaylistAdapter adapter;

            adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences preferences;
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position;
            position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean doPlayTrack;

                doPlayTrack = false;
                // The requested track is played when the service is stopped, or paused on a
                // different playlist. A service that is playing is left alone.
                if (audioService.isStopped()) {
                    doPlayTrack = true;
                } else if (audioService.isPaused()) {
                    if (!playlist.matches(audioService.getPlaylist())) {
                        doPlayTrack = true;
                    }
                }

                if (doPlayTrack) {
                    // Restart the requested track.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean doPlayTrack;

                doPlayTrack = false;
                if (audioService.isStopped()) {
                    doPlayTrack = true;
                } else if (audioService.isPaused()) {
                    if (!playlist.matches(audioService.getPlaylist())) {
                        doPlayTrack = true;
                    }
                }

                if (doPlayTrack) {
                    // Start from the first track.
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * statusText is stored even when the view is missing, so saved state and later comparisons
     * still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Permission callback.  Sets the pending ringtone if the permission was granted.
     *
     * @param requestCode  The request code from the requestPermissions call.
     * @param permissions  The array of permissions requested in the
     *                     requestPermissions call.
     * @param grantResults The array of grant results for the requestPermissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_READ_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_READ_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id;
            id = v.getId();

            // Play sends the current index, or 0 without a playlist, and gives the playlist to the
            // service first, so play always acts on the list shown here.
            if (id == R.id.play) {
                // Start or continue playing the current track.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                            "com.lorlavio.tflow.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause playback of the current track.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it moves the track. Otherwise only the local
                // selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter;

                        adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter;

                        adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                String text;

                text = null;
                // Each tap moves repeat one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        text = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(newMode, text);
            }
        }
    }

    /**
     * -1 means the active colour is read from the toolbar theme's text colour; any other value is
     * used as it is. The inactive colour is the theme's secondary text colour, falling back to the
     * active one when no theme is found.
     */
    private void applyToolbarTheme(int toolbarForegroundColor) {
        if (toolbarForegroundColor == -1) {
            int theme;
            theme = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                android.content.res.Resources.Theme background;
                background = AttrResolver.obtainTheme(this, theme);
                activeIconColor = AttrResolver.getTextColor(background);
            }
        } else {
            activeIconColor = toolbarForegroundColor;
        }

        inactiveIconColor = activeIconColor;
        int theme;
        theme = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            android.content.res.Resources.Theme background;
            background = AttrResolver.obtainTheme(this, theme);
            inactiveIconColor = AttrResolver.getSecondaryTextColor(background, activeIconColor);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive colour here; updateShuffleIcon and
        // updateRepeatIcon recolour them when a mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no swatch colour. The controls bar keeps its background, but the text colours
        // are still applied.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout linearLayout;

            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(bodyTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout;
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /** Brings the rows' cache records in line with the files and the player, off the main thread. */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reads the activity's playlist and services directly off the main thread and updates the
     * cache records for each row. onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio586399 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed;
            Playlist currentPlaylist;

            changed = false;
            currentPlaylist = activity.playlist;
            // A local copy, so a disconnect during the loop cannot turn the reference null halfway
            // through.
            final AudioCacheService cacheService = activity.audioCacheService;

            if (currentPlaylist != null && cacheService != null) {
                int ix;
                int count;

                boolean storageReady;
                boolean connected;
                boolean isFile;
                boolean isCurrent;
                AudioItem current;

                storageReady = NetworkState.canUseCache();
                connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in for the current item, so
                    // no row matches it.
                    current = isCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // The loop checks isCancelled on every row, so a replaced task stops early.
                    for (ix = 0; ix < count && !isCancelled(); ix++) {
                        AudioItem item;
                        item = activity.playlist.itemAt(ix);
                        if (item != null) {
                            String url;
                            boolean matchesCurrent;

                            url = item.uri;
                            matchesCurrent = item.matches(current);
                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem;

                                cacheItem = cacheService.getItem(url);

                                // Pinned or downloaded items must still have their file.
                                if (cacheItem.pinned) {
                                    isFile = storageReady
                                            && activity.cachedFileExists(cacheItem.path);
                                    if (!isFile) {
                                        cacheService.setItemFlag(url,
                                                false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isFile = storageReady
                                            && activity.cachedFileExists(cacheItem.path);
                                    if (isFile) {
                                        cacheService.setItemFlag(
                                                url, true);
                                    } else {
                                        cacheService.setItemStatus(
                                                url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState;
                                cacheState = cacheItem.state;

                                // Queued downloads are started only when a network connection
                                // exists.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Need to start the download.
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        cacheService.queueDownload(
                                                item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !matchesCurrent)) {
                                    cacheService.setItemStatus(
                                            url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Only the service's current item gets STREAMING, PLAYING or PAUSED. A
                            // stopped player leaves its record unchanged.
                            if (isCurrent && matchesCurrent) {
                                // Only the current item shows the playback status.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run. continue skips rows
                    // that need no change, so changed becomes true only when a record was
                    // rewritten.
                    count = activity.playlist.size();
                    for (ix = 0; ix < count && !isCancelled(); ix++) {
                        AudioItem item;
                        item = activity.playlist.itemAt(ix);
                        if (item != null) {
                            String url;
                            url = item.uri;
                            if (cacheService.isTracked(url)) {
                                CacheItem cacheItem;

                                cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    isFile = storageReady
                                            && activity.cachedFileExists(cacheItem.path);
                                    if (isFile) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    isFile = storageReady
                                            && activity.cachedFileExists(cacheItem.path);
                                    if (isFile) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed as the Boolean result that onPostExecute reads.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the rows alone, so only the newest sync redraws them.
            if (!isCancelled() && result && activity.playlistView != null) {
                RecyclerView.Adapter adapter;

                adapter = activity.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
