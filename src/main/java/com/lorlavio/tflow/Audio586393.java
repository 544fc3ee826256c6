/*
 * Shows one audio playlist with transport controls, a seek bar and per-track menus, and keeps it
 * in step with a bound AudioService that plays it and a bound AudioCacheService that tracks
 * downloads. onCreate either builds the playlist straight from resource arrays or asks
 * Audio586393_PlaylistManager to load or expand it, and PlaylistManagerReceiver adopts the result.
 * onStart binds both services and registers four local broadcast receivers; onStop undoes all of
 * it and saves an expandable playlist. The playlist field is shared with the service, the adapter
 * and CacheSyncTask, which reads it off the main thread. Shuffle and repeat modes live in shared
 * preferences and are re-read whenever icons or menus are drawn.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the transport and mode buttons and its own track
 * click and track menu listener for PlaylistAdapter, so user actions arrive through onClick,
 * onTrackClick, onCreateTrackMenu and onContextItemSelected.
 */
public class Audio586393 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    private static boolean enabledFlag = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it, with
     * the "material" argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * Lowercasing "Audio" gives "audio", so the result is "audio_event".
     */
    private static String buildAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Set only from a real swatch (not -1) in onToolbarSwatchReady and painted behind the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved
     * across recreation, and refreshPlaybackUi and the broadcast handlers compare it with the
     * no_track string to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Filled from the binder when playerConnection connects and cleared in onDestroy; it is null
     * before the first bind, so uses are guarded by a null check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null, then unregistered and nulled in onStop, so each start
     * and stop pair registers it once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart, before the connection arrives, and
     * again on connect; onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service; null until connected and set back to null in onStop, and callers fall
     * back to start intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All four receivers register and unregister through this one in-process broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is tracked; startCacheSync cancels the previous one before replacing
     * it, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * The track info fields below survive recreation through the saved instance state and are read
     * by onPrepareDialog each time the info dialog is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog. It is saved as a parcelable, and
     * onCreate treats a restored value as a lookup in progress, which makes the playlist load ask
     * for a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it when a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile so a write from another thread is seen on the main thread; isDifferentFromLastBad
     * compares a stream uri against it to decide whether a live stream's metadata lookup is
     * attempted.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager to build
     * the list. It chooses between the manager path and a direct build in onCreate, and gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first chance to play, in refreshList or on service connect, plays track 0;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Set true when an instance is retained across a configuration change and reset in onPause.
     */
    private boolean retainingConfig;

    /**
     * The list of audio tracks.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared between savePlaybackState, which records the first fully visible row, and
     * refreshList, which scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item captured in onCreateOptionsMenu; null before the menu exists or when the
     * refresh action was removed, in which case the refresh animation methods only update
     * refreshAnimating.
     */
    private MenuItem refreshItem;
    /**
     * Pending flag: stopRefreshAnimation sets it when refreshItem is not ready, and
     * onCreateOptionsMenu replays the call once the item exists. It is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the options menu; it is set true only together with an
     * expandable playlist and is saved across recreation.
     */
    private boolean needRefresh;

    /**
     * True while the track info dialog is up. The dialog's OK and cancel clear it, onPrepareDialog
     * fills the dialog only while it is set, and onCreate uses it to ask for a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when the two match, after which both share one current index and one playback state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheInfo;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it with the app accent color, and it is passed to
     * AppInfo.getAppName for the share text fallback.
     */
    int themeColor = -1;

    // Context menu requests
    private int permissionRequestCode = -1;
    /**
     * Paired with permissionRequestCode: while a sound request waits on a system dialog or screen,
     * they hold the request code (1 ringtone, 2 notification sound, 3 alarm) and the track index.
     * Both return to -1 when the request ends in any way.
     */
    private int pendingTrackIndex = -1;

    /**
     * The type of audio stream.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the one still on
     * screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * A highlight color.
     */
    private int highlightColor = -536870913;
    /**
     * A neutral color, for the shuffle and repeat indicators.
     */
    private int tintColor = -536870913;

    /**
     * bindRequested stops onStart from binding a second time while a bind is in flight; onStop
     * unbinds when either flag is set and clears both, so the next onStart binds again.
     */
    private boolean serviceBound = false, bindRequested = false;

    // Context menu items
    private boolean ringtoneEnabled = true;
    /**
     * Menu feature switches, all on here; onCreateTrackMenu adds an entry only when its switch is
     * on, and onContextItemSelected checks it again before acting.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is forced onto the toolbar or
     * removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick gives the current-time text; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted for the dialogs run on
     * the main thread after the current call returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * refreshList or onServiceConnected first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the player service binds: takes the service from the binder, draws the controls,
     * restarts the pause blink, reconciles the two playlists, runs any pending autoplay and
     * redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes out of the binder's serviceRef; the null checks that follow
            // cover a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Draws the controls from the service's current state; at this point
            // isPlayingThisPlaylist compares the service's playlist with the activity's own.
            refreshPlaybackUi();
            // A service paused on this playlist shows the blinking time text straight away, the
            // same cue the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist that matches ours, its
                // instance replaces ours and goes into the adapter, so index and state changes
                // made by the service show in the list. A non-matching service playlist is left
                // alone and the service keeps it.
                Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() != 0) {
                    if (playlist.matches(temp)) {
                        playlist = temp;
                        // startIndex 0 and autoplay off are set each time the activity touches the
                        // service's playlist, here and on the other handover paths.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                        // The adopted instance may carry different cache states, so the rows are
                        // re-synchronised.
                        startCacheSync();
                    }
                } else {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over autoPlayPending; both are cleared
                // after use, so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the saved preferences, not the modes of the playlist just adopted.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the service is told which cache file to use and which to preload, and
            // then the first cache sync runs now that it can reach the cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio586393_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Any pending cache info belonged to the lost connection and is dropped.
            pendingCacheInfo = null;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible, and does nothing when
     * that view was never found. It is started when playback pauses and stopped through
     * stopTitleBlink.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing; getPosition returning -1 means no
     * position, which sets progress -1 and shows "0:00". It reposts itself on the seek bar only
     * while isPlaying is true, and the chain ends once the seek bar reference is cleared, as
     * onStop does.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPos = audioService.getPosition();
                    if (newPos != -1) {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText(TimeFormatter.format(newPos));
                    } else {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText("0:00");
                    }

                    // While playing, update again in a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Below Android 6.0 (API 23) there is no write-settings grant to check, so the result is true;
     * from 6.0 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A device counts as having telephony unless a TelephonyManager is returned and reports
     * PHONE_TYPE_NONE; a null manager counts as available.
     */
    private boolean isTelephonyAvailable() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * First step of setting a sound when the write-settings grant is missing: records the request,
     * then asks for confirmation. OK opens the system screen for this package's grant with request
     * code 50, and onActivityResult continues from there; any other button or a cancel clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                boolean handled = false;
                // showConfirmDialog wires OK and Cancel to this same listener, so which tells them
                // apart; only BUTTON_POSITIVE keeps the request pending.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorlavio.tflow"));

                        startActivityForResult(intent, 50);
                        handled = true;
                        break;
                    }
                }
                if (!handled) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. When granted it goes
     * straight to setRingtoneOfType; when a rationale is due it shows a confirmation first;
     * otherwise it asks the system directly and onRequestPermissionsResult finishes with the same
     * request code. The pending fields are cleared here only on the granted path, since the others
     * finish later.
     */
    private void startRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        boolean handled = false;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter; both hold the same
                                // code, stored at the top of this method.
                                ActivityCompat.requestPermissions(Audio586393.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                                handled = true;
                                break;
                        }
                        if (!handled) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }

        // Codes 1, 2 and 3 are the same numbers as the context menu groups for ringtone,
        // notification sound and alarm; any other code does nothing.
        switch (requestCode) {
            case 1:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in order, and each failing one shows a toast and stops: external storage mounted,
     * playlist present, index valid, track not live, and telephony present for the ringtone type
     * only. For example index 5 in a three-track playlist yields a null item and the
     * could-not-get-selected-item toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtoneOfType(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.itemAt(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorlavio.tflow.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display strings for the toasts; any other type
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * grant is checked again rather than read from resultCode, and a granted request moves on to
     * the storage-permission step with its saved code and track.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    startRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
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
     * Builds the screen in a fixed order: inflate the controls, hook up the buttons and the list,
     * restore saved fields, read the autoplay extra, then get a playlist from the playlist manager
     * or straight from resources. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586393_activity_title);

        // The controls bar comes from a ViewStub; NO_ID lets the inflated root keep whatever id
        // its own layout gives it.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been looked up by updatePlayPauseButtons, so they are
        // fetched only while still null.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleSetting = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleSetting != null) {
            shuffleSetting.setOnClickListener(this);
        }

        ImageButton repeatSetting = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatSetting != null) {
            repeatSetting.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when row content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        // Restore if we were showing track info and retrieving track info
        boolean creating = false;
        // Keys here mirror onSaveInstanceState exactly; a key spelled differently on either side
        // quietly restores the default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a track info lookup was interrupted; creating then
            // makes the playlist load below ask for a max age of 0.
            creating = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text goes straight into the title view.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent named no particular track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Fields must be set before calling refreshList()
        autoPlayPending = false;
        // While the manager is already loading, no new request is sent; PlaylistManagerReceiver
        // picks up the playlist when the manager broadcasts it.
        if (!Audio586393_PlaylistManager.isLoading(this)) {

            // If from scratch, build built-in playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio586393_track_types,
                    R.array.Audio586393_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Max age in milliseconds: 86,400,000 ms is 24 hours, and it drops to 0 when the
                // track info dialog was showing or its lookup was in progress.
                long maxAge =
                        !showingTrackInfo &&
                        !creating ?
                                86400000L :
                                0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist gives its seed playlist this same key and the same id, so both
                // paths describe the playlist alike.
                playlistBuilder.key = "Audio586393/playlist_1025188_869760_586393";
                // Add file sources
                playlistBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Audio586393_track_files,
                        R.array.Audio586393_track_titles,
                        R.array.Audio586393_track_descriptions,
                        R.array.Audio586393_track_types);

                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getSavedShuffleMode();
                playlistBuilder.repeatMode = getSavedRepeatMode();
                playlistBuilder.id = getClass().getName();

                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // After a recreation these flags were already restored; only a fresh start computes
            // them here.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio586393_track_types,
                        R.array.Audio586393_track_files);
            }
            // stopRefreshAnimation expands the refresh action view, or records the request in
            // refreshAnimating until the menu exists.
            if (Audio586393_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // When no display is returned, displayRotation keeps -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate "getting track
     * info" progress dialog, whose preparation in onPrepareDialog starts the lookup. Other ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null
                );
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps the saved state from
                                // reopening the dialog's content after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog rather than
                        // dismissing it, so the next showDialog(3) creates it again and
                        // onPrepareDialog starts a fresh lookup. With no task running the cancel
                        // does nothing extra.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586393_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the options menu, then adjusts share and refresh: share is forced onto the toolbar
     * with its icon or removed, and refresh is kept and captured only while needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Decide whether the Share action should be shown and its appearance
        if (showShareAction) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh state requested before the menu existed is applied now that refreshItem is
            // known.
            if (refreshAnimating) {
                stopRefreshAnimation();
            }
        } else {
            // With refreshItem cleared, later refresh animation calls only record the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container onCreate uses.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the lookup means its completion callback does not run for a destroyed activity;
     * the item and the service reference are dropped too.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * @param item The menu item selected.
     * @return {Boolean} if the item click was handled
     * (otherwise let the super do it).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means handled here; cases that set it to false pass the item on to
        // super.onOptionsItemSelected.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position and player state are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                // The share text comes from the service when it has a track: the now-playing
                // title, unless empty or the no_track placeholder, plus the uri for streams. For
                // example title "Song" on a stream "u" gives the listening_to text for "Song", a
                // space, then "u". Otherwise the playlist's current item is described, and as a
                // last resort the app name is used.
                String body = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();

                    // Get title of currently playing track.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }

                    // Get the track URL as well.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isStream()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += item2.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    body = describeTrack(playlist.currentItem());
                }

                // Fall back on default title of this activity.
                if (body.length() == 0) {
                    body = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                break;
            // Both shuffle items change the mode here and still set result to false, so super also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                // Stop is sent as a start-service intent carrying the service's stop action, the
                // same way the transport buttons reach the service.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and player state are saved each time the activity leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs just before each display. For the info dialog each optional
     * section (artist, album, year, stream status, description) shows its heading, divider and
     * text only when the value is non-empty and hides all three otherwise; an empty artist, for
     * example, hides the artist heading, line and text. An empty title shows the
     * track_has_no_title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (label != null) {
                        label.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    label = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoArtist);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    label = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoAlbum);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    label = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoYear);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoShoutcast);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    label = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoDescription);
                            label.setVisibility(View.VISIBLE);

                            // Restore scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(
                                                0,
                                                trackInfoScrollY
                                        );
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Preparing the progress dialog starts the lookup for pendingItem. A live stream
            // different from lastBadHtml gets a StreamInfoTask, a live stream equal to it goes
            // straight to the info dialog, an asset gets an AssetInfoTask on its file descriptor,
            // and anything else gets a RemoteInfoTask on its uri. Each started task is kept in
            // pendingTask for cancellation.
            case 3: {
                final AudioItem item2 = pendingItem;
                if (item2 != null) {
                    if (item2.source.isLive()) {
                        if (isDifferentFromLastBad(item2.uri)) {
                            pendingItem = item2;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio586393TrackListener(this, item2));
                            pendingTask = streamTask;
                            // First time since last bad Shoutcast; do async Shoutcast metadata
                            // retrieval.
                            streamTask.execute(new String[]{item2.uri});
                            return;
                        }
                        // Repeat of last bad Shoutcast. Go directly to track info.
                        handler.post(new Audio586393ShowInfoRunnable(this, item2));
                        return;
                    }
                    pendingItem = item2;
                    TrackInfoListener taskComplete = new Audio586393TrackInfoListener(this, item2);
                    if (item2.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(taskComplete);
                        pendingTask = task;
                        try {
                            String fileName = item2.uri;
                            String folder = playlist.folder;
                            // The playlist folder is prepended to the asset path: folder "music"
                            // and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                            // uses the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            // No track info but dialog will still show the track
                            if (handler != null) {
                                handler.post(new Audio586393ShowInfoRunnable(this, item2));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask task = new RemoteInfoTask(taskComplete);
                    pendingTask = task;
                    task.execute(new String[]{item2.uri});
                    return;
                }
                // With nothing to look up, the dialog is removed on a later pass of the message
                // loop, after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Ticks the submenu items from the saved preferences rather than from the playlist: SEQUENTIAL
     * ticks shuffle off and anything else shuffle on, while repeat ONE_TRACK ticks single,
     * ALL_TRACKS ticks all, and OFF or any other value ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set current shuffle state
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int subMenuToCheck = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleModeMenu.findItem(subMenuToCheck);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Set current repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int subMenuToCheck = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        subMenuToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = repeatModeMenu.findItem(subMenuToCheck);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Re-reads the player type preference, binds the two services, registers the four receivers
     * and then refreshes the controls. Each step checks its own flag or field, so a second onStart
     * without an onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lorlavio.tflow.audio.action.START", null, this, AudioService.class);
            // The bind intent carries player type 0, the same value every play intent in this
            // activity sends.
            intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The bind result is stored before the connection arrives, so onStop unbinds even when the
        // connection never completed.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.lorlavio.tflow.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            // The filter is supplied by AudioCacheService itself.
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.createClientFilter());
        }

        if (audioServiceReceiver == null) {
            // These five service actions reach AudioServiceReceiver; TRACK_CHANGED is registered
            // but produces no change there.
            IntentFilter filter = new IntentFilter("com.lorlavio.tflow.broadcast.STATE_CHANGED");
            filter.addAction("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorlavio.tflow.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorlavio.tflow.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorlavio.tflow.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorlavio.tflow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorlavio.tflow.Audio586393.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorlavio.tflow.Audio586393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorlavio.tflow.Audio586393.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorlavio.tflow.Audio586393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorlavio.tflow.Audio586393.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Controls are drawn from whatever service state is known now; the bind callback draws
        // them again once connected.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters all four receivers and forgets the title and seek bar
     * views so the next refresh looks them up again; the null seek bar also ends the progress
     * updater's chain.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio586393_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if bound or a bind was requested. Clearing bindRequested lets onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // Unlike audioService, the cache service reference is dropped here, so download
            // actions after onStop fall back to start intents.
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
        titleView = null;
        seekBar = null;
        // startRefreshAnimation collapses the refresh action view and clears the pending flag
        // before the activity stops.
        startRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch; the controls bar keeps its background and only the text color is
        // applied.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed according to the manager's
     * recorded status: EXPANDED expands again, SAVED loads the saved file with the 24-hour max
     * age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio586393_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop belongs to a configuration change; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the reads in onCreate. The scroll position is read from the live dialog only
     * while it is showing; otherwise no scroll value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Fields for 'Getting Track Info' dialog
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Fields for when the 'Track Info' dialog is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        // Save remaining fields
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Routes taps by view id. Play hands this playlist to the service and starts the play action
     * at the playlist's current index, or 0 without a playlist. Previous and next go to the
     * service when it holds this playlist and otherwise just move the local current index and
     * redraw the rows. Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(
                            "com.lorlavio.tflow.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0
                    );
                    intent.putExtra(
                            "com.lorlavio.tflow.extra.PLAYER_TYPE",
                            0
                    );
                    startService(intent);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    } else {
                        if (id == R.id.prev) {
                            // isPlayingThisPlaylist also guarantees audioService is non-null for
                            // the intent below.
                            if (isPlayingThisPlaylist()) {
                                startService(new Intent(audioService.getPreviousAction(),
                                        null, this, audioService.getClass()));
                            } else if (playlist != null) {
                                // Without the service the change stays in the local playlist;
                                // notifyDataSetChanged redraws every row to show it.
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingThisPlaylist()) {
                                    startService(new Intent(audioService.getNextAction(),
                                            null, this, audioService.getClass()));
                                } else if (playlist != null) {
                                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode mode = getSavedShuffleMode();
                                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(
                                                Playlist.ShuffleMode.SHUFFLE,
                                                getString(R.string.audio_shuffle_is_on)
                                        );
                                    } else {
                                        setShuffleMode(
                                                Playlist.ShuffleMode.SEQUENTIAL,
                                                getString(R.string.audio_shuffle_is_off)
                                        );
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        Playlist.RepeatMode mode = getSavedRepeatMode();
                                        switch (mode) {
                                            case OFF:
                                                setRepeatMode(
                                                        Playlist.RepeatMode.ONE_TRACK,
                                                        getString(R.string.repeating_current_song)
                                                );
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(
                                                        Playlist.RepeatMode.ALL_TRACKS,
                                                        getString(R.string.repeating_all_songs)
                                                );
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(
                                                        Playlist.RepeatMode.OFF,
                                                        getString(R.string.repeat_is_off)
                                                );
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Codes 1, 2 and 3 are the storage requests from startRingtoneWithPermission. A grant
     * continues with the saved track index, while a denial or an empty result array, which an
     * interrupted request yields, does nothing. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 track info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share) and the item id carries the row position,
     * which onContextItemSelected reads back. An invalid position leaves the menu empty, and a
     * null item still gets the sound and share entries but no track info entry.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones can only be set on devices with telephony.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position and the group id the action; an id of -1 carries no position
     * and goes to super. The switch covers the groups from onCreateTrackMenu and groups 11 to 19
     * for download and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                // Show the 'Getting Track Info' dialog, which leads to the 'Track Info' dialog.
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Sound actions first need the system write-settings grant: with it they go straight
            // to the storage-permission step, without it the user is sent to the settings screen
            // and onActivityResult resumes.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.itemAt(position);
                        if (item2 != null) {
                            // describeTrack returns an empty string when the item has neither
                            // title nor uri, and the app name then fills in.
                            String title = describeTrack(item2);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download then play: builds a play intent for this track (index, player type 0,
            // playlist id, manager prefix and title) plus a PendingIntent that loads the saved
            // playlist file, wraps the play intent in a PendingIntent and gives it to the cache
            // service as the autoplay action. The bound cache service is used directly when
            // available; otherwise a DOWNLOAD intent starts it with the same data.
            case 11: {
                // Download, then play.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.itemAt(position);
                    if (playlistItem != null && playlistItem.isDownloadable() &&
                            !playlistItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // system does not hand back an earlier PendingIntent with an equal intent
                        // and its old extras.
                        int autoplayPendingIntentRequestId = IdGenerator.next();
                        Playlist tempPlaylist = playlist;
                        String trackTitle = playlistItem.title;

                        Intent intent = new Intent(
                            "com.lorlavio.tflow.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                        );
                        intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", position);
                        intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
                        if (tempPlaylist != null) {
                            intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        intent.putExtra(
                            "com.lorlavio.tflow.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio586393_PlaylistManager.getPrefix()
                        );
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.lorlavio.tflow.extra.TITLE", trackTitle);
                        }

                        // Lets the service load this playlist when it starts playing.
                        Intent loadIntent = Audio586393_PlaylistManager.createLoadIntent(
                            this,
                            "Audio586393_playlist.json"
                        );
                        intent.putExtra(
                            "com.lorlavio.tflow.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                        );

                        PendingIntent pendingIntent = PendingIntent.getService(
                            this,
                            autoplayPendingIntentRequestId,
                            intent,
                            0
                        );
                        if (pendingIntent == null) {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(playlistItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.lorlavio.tflow.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        buildAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Queue only: a downloadable, non-live track is queued on the bound service or passed
            // to a started one with AUTOPLAY false; anything else falls through to the final
            // return true.
            case 12: {
                // Queue for download.
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(position);
                    if (item2 != null && item2.isDownloadable() &&
                            !item2.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item2.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13: {
                // Cancel download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.itemAt(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            }
            // Both groups play the row exactly as a tap does.
            case 14:
            case 15:
                playTrack(position);
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; otherwise the selection is still reported as handled.
            case 16: {
                // Pause.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                // Stop.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            // For the service's current track the player seeks to 0 and the stored progress is
            // reset; for any other row only the stored progress under the playlist's key for that
            // row is reset, which needs the bound cache service. The rows redraw when anything
            // changed.
            case 18: {
                // Reset progress.
                if (audioService != null && playlist != null) {
                    boolean modified = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getKey(position), 0);
                        }
                        modified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getKey(position), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletion uses the bound cache service when present, otherwise a DELETE intent starts
            // it for the track's uri.
            case 19: {
                // Delete download.
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item2.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.lorlavio.tflow.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", item2.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group, including ones whose conditions failed, reports true.
        return true;
    }

    /**
     * Derives two colors and paints the controls. highlightColor is the given text color or, for
     * -1, the toolbar theme's text color; tintColor is the theme's secondary text color as
     * AttrResolver computes it from highlightColor, or stays highlightColor without a theme. Play,
     * pause, previous, next and the title and time texts get the highlight, and the shuffle and
     * repeat indicators get the tint. With -1 and no toolbar theme, highlightColor keeps its
     * previous value.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeResId = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = AttrResolver.getTextColor(AttrResolver.obtainTheme(this, themeResId));
                highlightColor = textColor;
            }
        } else {
            highlightColor = textColor;
        }
        tintColor = highlightColor;
        int themeResId = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = AttrResolver.getSecondaryTextColor(AttrResolver.obtainTheme(this, themeResId), highlightColor);
        }

        ImageView button;
        if ((button = (ImageView) findViewById(R.id.play)) != null) {
            button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        if ((button = (ImageView) findViewById(R.id.pause)) != null) {
            button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(highlightColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(highlightColor);
        }

        if ((button = (ImageView) findViewById(R.id.prev)) != null) {
            button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = (ImageView) findViewById(R.id.next)) != null) {
            button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = (ImageView) findViewById(R.id.indicator_shuffle)) != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(highlightColor);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the max age in
     * milliseconds; PlaylistManagerReceiver handles the manager's LOADED and NOT_LOADED
     * broadcasts, the latter by expanding the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.lorlavio.tflow.Audio586393.PlaylistManager.action.LOAD",
                null,
                this,
                Audio586393_PlaylistManager.class
        );

        intent.putExtra(
                "com.lorlavio.tflow.PlaylistManager.extra.FILENAME",
                "Audio586393_playlist.json"
        );

        intent.putExtra(
                "com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );

        startService(intent);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the neutral tint, SHUFFLE keeps the current drawable
     * and uses the highlight color, and any other mode shows the shuffle icon in the tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the tint, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * repeat icon, both drawn with the highlight color; any other mode shows the repeat icon in
     * the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(AttrResolver.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon, stores it under
     * REPEAT_MODE and shows the optional toast; commit writes before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Set UI to show current mode
        updateRepeatIcon(mode);

        // Persist the mode in shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name()
                );
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE reorders the local playlist. The service's playlist is reshuffled only when it is
     * not in the same order as the local one, so when both are one instance, just shuffled, it is
     * not shuffled a second time. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also set the mode on the service's playlist.
        Playlist playlist2 = audioService != null ? audioService.getPlaylist() : null;
        if (playlist2 != null) {
            playlist2.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ||
                        !playlist2.isSameOrder(playlist)) {
                    playlist2.shuffle();
                }
            }
        }

        // Set UI to show current mode
        updateShuffleIcon(mode);

        // Persist the mode in shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name()
                );
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; a
     * cancel such as the back key goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Sets the playlist's current index, then plays only when the adapter has an item at that
     * index and audioService is set: the playlist goes to the service and a play intent with the
     * index is sent. titleView is nulled so refreshPlaybackUi rewrites the title. If serviceBound
     * is false, the same intent is used to bind and the connection callback refreshes the
     * controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra(
                    "com.lorlavio.tflow.extra.TRACK_INDEX",
                    trackIndex
            );

            startService(intent);

            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Shows one of play and pause: pause only when the caller reports playing and the service
     * holds this playlist. For example, with the service playing another playlist, the play button
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Make sure audio service is getting this playlist
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service holds a playlist matching ours, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The cache service turns the key into a file path and the file must exist; an unbound cache
     * service or a null or empty key gives false. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean cachedFileExists(String cacheKey) {
        AudioCacheService cache = audioCacheService;
        return cache != null && cacheKey != null && cacheKey.length() > 0
                && new File(cache.getPath(cacheKey)).exists();
    }

    /**
     * Re-finds the seek bar, then draws one of two states. When the service holds this playlist:
     * the bar is enabled with its max set to the duration, title, position and total time are
     * filled in, the one-second updater starts while playing, and a seek listener is installed.
     * Otherwise the bar is disabled and zeroed, both times read 0:00, the title shows no_track,
     * blinking stops and the rows redraw. Without a seek bar in the layout nothing changes.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view has not been found yet, nothing
                    // was shown, or the placeholder is showing, so a now-playing or error text
                    // already on screen stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known and shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the old one on each refresh. Only user drags seek, and
                // only while this playlist is the service's, though the time text follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks the seek bar up again when needed, since onStop clears the reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stopping leaves the time text visible, so a blink cycle cannot end with it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so it is saved and restored with the
     * instance state.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Brings a newly loaded playlist in line with the playlist the audio service holds.
     */
    private void syncWithService(Playlist loadedPlaylist) {
        // With no service playlist the loaded one is simply handed over. Otherwise, unless the
        // service already has the very instance in the playlist field, a service playlist not
        // matching the loaded one is kept and nothing is handed over; a matching one passes on its
        // current track, and a valid result becomes the loaded list's current index. The service's
        // playback state is copied across before the handover.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isSame((Object) playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when it still points at the service's
                    // current item, for example 2 gives 2; otherwise the loaded list is searched
                    // by instance and then by uri, so a current item whose uri sits at row 4 gives
                    // 4.
                    int serviceIndex = servicePlaylist.currentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.itemAt(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Compare instances
                            serviceIndex = loadedPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                // Compare uri
                                serviceIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(serviceIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handler for broadcasts from audio service.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless the service holds this playlist, then handles the state,
         * position, now-playing text and error actions; TRACK_CHANGED passes through with no
         * effect. A state change also redraws every row.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lorlavio.tflow.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                final String playbackStateId = intent.getStringExtra(
                        "com.lorlavio.tflow.extra.STATE"
                );
                intent.getIntExtra(
                        "com.lorlavio.tflow.extra.PLAYER_TYPE",
                        0
                );

                // The state extra holds a PlaybackState name; valueOf throws for a missing or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(playbackStateId)) {
                    // Preparing shows the track title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and shows play; a real title is blanked, while
                    // the no_track placeholder stays.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing needs a full refresh to pick up the new duration and start the
                    // position updater.
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused starts the blinking time text, which the other states stop.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lorlavio.tflow.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    final int seekPosition = intent.getIntExtra(
                        "com.lorlavio.tflow.extra.SEEK_POSITION", 0
                    );

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }
            if ("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // "Now Playing" text changed. Show it or show 'No track'.
                String title = intent.getStringExtra(
                    "com.lorlavio.tflow.extra.NOW_PLAYING_TEXT"
                );
                // Empty text shows the no_track placeholder; text arriving while stopped, with a
                // real title on screen, blanks the title instead, as the Stopped state does.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                    title = "";
                }
                setTitleText(title);
                return;
            }
            // Only ERROR reaches this branch; its message replaces the title when present.
            if (!"com.lorlavio.tflow.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorlavio.tflow.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.lorlavio.tflow.extra.ERROR_MESSAGE"
                );
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        /**
         * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorlavio.tflow.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Task for synchronizing playlist and cache database.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /** Brings the rows' cache records in line with the files and the player, off the main thread. */
    private void startCacheSync() {
        // A task still running is cancelled and stops at its next isCancelled check, so only the
        // newest task is tracked; the new one reads the activity's playlist and services when it
        // runs.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Background reconciliation of cache records with cached files and the player. With the player
     * service bound, each tracked row's pin and downloaded state are checked against its file,
     * QUEUED rows are queued again when NetworkState.isConnected, a PLAYING or STREAMING row that
     * is no longer the current track becomes STOPPED, and the current track gets STREAMING,
     * PLAYING or PAUSED. Without it only pins and downloaded states are checked. It returns
     * whether any record changed, and onPostExecute redraws the rows if so.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio586393 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Activity fields are read from the background thread; a null playlist or unbound
            // cache service makes the task report no change.
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService syncCache = activity.audioCacheService;
            boolean playlistModified = false;

            if (currentPlaylist != null && syncCache != null) {

                // cacheUsable decides whether cached files count at all; allowDownload decides
                // whether QUEUED rows are queued again.
                boolean cacheUsable = NetworkState.canUseCache();
                boolean allowDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean audioServiceHasPlaylist = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in, so no
                    // item of this playlist counts as the current track.
                    AudioItem audioServiceCurrentItem = audioServiceHasPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on every row, so a cancel from startCacheSync or
                    // onStop stops it between rows.
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); ++itemIndex) {
                        AudioItem playlistItem = activity.playlist.itemAt(itemIndex);
                        if (playlistItem != null) {
                            String playlistItemUri = playlistItem.uri;
                            boolean sameTrack = playlistItem.matches(audioServiceCurrentItem);

                            if (syncCache.isTracked(playlistItemUri)) {
                                CacheItem cacheItem = syncCache.getItem(playlistItemUri);
                                // A pinned item keeps its pin only while the cache can be used
                                // and its cached file is present. Otherwise the pin is cleared.
                                if (cacheItem.pinned) {
                                    // For example a pinned row whose file was deleted, or any
                                    // pinned row while the cache cannot be used, loses its pin.
                                    if (!(cacheUsable && activity.cachedFileExists(cacheItem.path))) {
                                        syncCache.setItemFlag(playlistItemUri, false);
                                        playlistModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned item gets pinned when the cache can be
                                    // used and its file is present. Otherwise its state drops to NONE. Both
                                    // cases change what the list shows.
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.path)) {
                                        syncCache.setItemFlag(playlistItemUri, true);
                                    } else {
                                        syncCache.setItemStatus(
                                                playlistItemUri,
                                                CacheItem.CacheState.NONE
                                        );
                                    }
                                    playlistModified = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // A QUEUED row is queued again only when connected and the track
                                // is downloadable and not live; otherwise a row still marked
                                // PLAYING or STREAMING that is not the service's current track of
                                // this playlist is reset to STOPPED.
                                if (allowDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                        syncCache.queueDownload(playlistItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) &&
                                        (!audioServiceHasPlaylist || !sameTrack)) {
                                    syncCache.setItemStatus(
                                            playlistItemUri,
                                            CacheItem.CacheState.STOPPED
                                    );
                                    playlistModified = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, by isStreaming, PAUSED while paused, and unchanged
                            // otherwise. This runs for untracked rows as well.
                            if (audioServiceHasPlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        syncCache.setItemStatus(
                                                playlistItemUri,
                                                CacheItem.CacheState.STREAMING
                                        );
                                    } else {
                                        syncCache.setItemStatus(
                                                playlistItemUri,
                                                CacheItem.CacheState.PLAYING
                                        );
                                    }
                                    playlistModified = true;
                                } else if (activity.audioService.isPaused()) {
                                    syncCache.setItemStatus(
                                            playlistItemUri,
                                            CacheItem.CacheState.PAUSED
                                    );
                                    playlistModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only synchronize the items that have cached files.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); ++itemIndex) {
                        AudioItem playlistItem = activity.playlist.itemAt(itemIndex);
                        if (playlistItem != null) {
                            String playlistItemUri = playlistItem.uri;
                            if (syncCache.isTracked(playlistItemUri)) {
                                CacheItem cacheItem = syncCache.getItem(playlistItemUri);
                                // Same pin rules as the bound branch: a pinned row keeps its pin
                                // only with a usable cache and its file present, a DOWNLOADED row
                                // is pinned or dropped to NONE, and rows in other states are
                                // skipped.
                                if (cacheItem.pinned) {
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    syncCache.setItemFlag(playlistItemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.cachedFileExists(cacheItem.path)) {
                                        syncCache.setItemFlag(playlistItemUri, true);
                                    } else {
                                        syncCache.setItemStatus(
                                                playlistItemUri,
                                                CacheItem.CacheState.NONE
                                        );
                                    }
                                }
                                playlistModified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed so it can travel as the task's Object result.
            return new Boolean(playlistModified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, or one that changed nothing, leaves the rows alone.
            Boolean playlistModified = (Boolean) result;
            if (!isCancelled() && playlistModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handler for broadcasts from audio cache service.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        /**
         * Each broadcast restarts the sync and startCacheSync cancels the previous task, so a
         * burst of broadcasts leaves only the last task running to completion.
         */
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

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        /**
         * Adopts the playlist the manager just loaded. serviceHasPlaylist is computed first,
         * against the old playlist: true when the service has no playlist or one matching the old
         * one. The loaded playlist then takes the saved modes, is synced with the service, shown
         * and saved back, and goes to the service when serviceHasPlaylist held. Finally the
         * controls are redrawn and a paused playback of this playlist restarts the blink.
         */
        private void updatePlaylist() {
            boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            Playlist loadedPlaylist = Audio586393_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncWithService(playlist);

                refreshList();
                updateShuffleIcon(getSavedShuffleMode());
                updateRepeatIcon(getSavedRepeatMode());
                savePlaylist();

                if (serviceHasPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                refreshPlaybackUi();
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
        }

        /**
         * LOADED adopts the loaded list; NOT_LOADED expands from resources instead. EXPANDED
         * adopts the new list like a load but does not save it here, since expandPlaylist already
         * asked the manager to save after expanding, and then collapses the refresh action view.
         * SAVED needs nothing, and ERROR collapses the refresh view only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorlavio.tflow.Audio586393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                updatePlaylist();
                return;
            }
            if ("com.lorlavio.tflow.Audio586393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load; build it instead.
                expandPlaylist();
                return;
            }
            if ("com.lorlavio.tflow.Audio586393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one.
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio586393_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                startRefreshAnimation();
                return;
            }
            // Only ERROR reaches this branch; the status extra names a PlaylistStatus, and valueOf
            // throws for an unknown name.
            if (!"com.lorlavio.tflow.Audio586393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorlavio.tflow.Audio586393.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                    intent.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            startRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A named preferences file shared by any activity that opens the same name, used for the
     * shuffle and repeat modes; savePlaybackState instead uses getPreferences, which is private to
     * this activity class.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
            getSharedPreferences(
                "com.lorlavio.tflow.AudioActivity",
                Context.MODE_PRIVATE
            );

        return prefs;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; a stored name that is not a ShuffleMode
     * constant makes valueOf throw. The playlist, then the service, then SEQUENTIAL are consulted
     * only when getPrefs yields null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()
                            )
                    );
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; a stored name that is not a RepeatMode constant
     * makes valueOf throw. The playlist, then the service, then OFF are consulted only when
     * getPrefs yields null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()
                            )
                    );
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Saves the list position, player state and current track.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is fully visible (-1), which
        // refreshList scrolls back to, plus the playlist's playback state and current index when a
        // playlist exists. Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // If nothing is completely visible, save top
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(
                            "listIndex",
                            index
                    );

                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name()
                        );
                        editor.putInt(
                                "currentTrack",
                                playlist.currentIndex()
                        );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The manager's current playlist is set before the SAVE intent starts, because the intent
        // carries only the file name and not the playlist.
        Intent intent = new Intent(
                "com.lorlavio.tflow.Audio586393.PlaylistManager.action.SAVE",
                null,
                this,
                Audio586393_PlaylistManager.class
        );

        intent.putExtra(
                "com.lorlavio.tflow.PlaylistManager.extra.FILENAME",
                "Audio586393_playlist.json"
        );

        Audio586393_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Fills in the track info fields and shows the 'Track Info' dialog.
     * @param item The item to show info for.
     * @param result The stream metadata, if any.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // Clears the pending lookup, then on the handler replaces the progress dialog with the
        // info dialog. With stream metadata (anything other than null or the TrackInfo2.empty()
        // instance) the title gets the stream title below a blank line, for example "Radio", two
        // line separators, then "Song", and a status block lists online state, listeners, peak,
        // maximum and bitrate on separate lines. Artist, album and year are blank here; the
        // description comes from the item and the scroll starts at the top.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    if (result != null &&
                            result != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = result.getStreamTitle().length() > 0
                                ? item.title + separator + separator + result.getStreamTitle() :
                                item.title;
                        trackInfoShoutcast =
                                getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + separator +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                        + separator +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners)
                                        + separator +
                                    getString(R.string.metadata_max_listeners, result.maxListeners)
                                        + separator +
                                    getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null string other than lastBadHtml; with lastBadHtml null every non-null
     * string counts as different, and a null string never does.
     */
    private boolean isDifferentFromLastBad(String s) {
        boolean fromLastBad = s != null && !s.equals(this.lastBadHtml);
        return fromLastBad;
    }

    /**
     * For example, title "Song", artist "A", year "1999" and uri "u" give "Song (A, 1999) u",
     * wrapped in the listening_to text. Without a title only the uri is used; with neither, the
     * result is empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        String uri = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist =
                        itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum =
                        itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear =
                        itemYear != null && itemYear.length() > 0;
                description = itemTitle;
                // The parentheses list whichever details are present, comma-separated, in artist,
                // album, year order: album "B" and year "2001" without an artist give "Song (B,
                // 2001)", and with none of the three no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += itemArtist;
                        if (hasAlbum) {
                            description += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            description += ", " + itemYear;
                        }
                    } else {
                        if (hasAlbum) {
                            description += itemAlbum;
                            if (hasYear) {
                                description += ", " + itemYear;
                            }
                        } else {
                            if (hasYear) {
                                description += itemYear;
                            }
                        }
                    }
                    description += ")";
                }
                // Only stream items get their uri appended; a titled file track is described by
                // its title and details alone.
                if (item.isStream()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Expands the refresh item's action view when the item exists and clears refreshAnimating;
     * otherwise sets the flag so onCreateOptionsMenu applies it later.
     */
    private void stopRefreshAnimation() {
        // If the menu item is not ready yet, remember to do this once it is.
        boolean notYetComplete = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            notYetComplete = false;
        }
        refreshAnimating = notYetComplete;
    }

    /**
     * Collapses the refresh action view when present; the pending flag is cleared either way, so
     * an earlier expand request still waiting for the menu is dropped.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Seeds the manager with a playlist from a fresh builder carrying the same key, id and saved
     * modes as the one onCreate builds, then sends the four resource array ids, the playlist file
     * name and a save-after-expanding flag, and finally expands the refresh action view.
     * PlaylistManagerReceiver handles the manager's PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.lorlavio.tflow.Audio586393.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio586393_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio586393/playlist_1025188_869760_586393";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio586393_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
            "com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio586393_track_files
        );

        intent.putExtra(
            "com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio586393_track_titles
        );

        intent.putExtra(
            "com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio586393_track_descriptions
        );

        intent.putExtra(
            "com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio586393_track_types
        );
        intent.putExtra(
            "com.lorlavio.tflow.PlaylistManager.extra.FILENAME",
            "Audio586393_playlist.json"
        );
        intent.putExtra(
            "com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );

        startService(intent);

        stopRefreshAnimation();
    }

    /**
     * Attaches an adapter on the first call or passes the current playlist to the existing one,
     * resyncs the cache records, scrolls to the saved list position and then runs a pending
     * autoplay. Both autoplay requests wait until a playlist and the service exist; after that
     * each is consumed whether or not playback started.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio586393
            ));
        } else {
            // Must notify adapter after a change.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Set saved position
            int index = prefs.getInt(
                    "listIndex", 0
            );
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on another playlist.
                // A service that is playing anything, or paused on this playlist, is not
                // interrupted.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
}
