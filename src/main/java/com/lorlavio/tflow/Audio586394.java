/*
 * Shows one playlist of audio tracks in a list with a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek bar and times), and drives playback through a bound AudioService. The
 * playlist is either built directly from four string-array resources, or, when those resources
 * mark it as expandable, loaded, expanded and saved by Audio586394_PlaylistManager through
 * started-service intents whose results return as local broadcasts to PlaylistManagerReceiver.
 * onStart binds the audio and cache services and registers four local receivers, and onStop saves,
 * unbinds and unregisters them, so service references and receivers are only live between those
 * calls. Row context menus lead to ringtone setting (through a write-settings step and a
 * storage-permission step), sharing, a track-info dialog and cache downloads, while CacheSyncTask
 * reconciles cache records off the main thread. Shuffle and repeat modes persist in shared
 * preferences and are re-applied whenever a playlist is built or reloaded.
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
 * The same instance serves as click listener for the transport buttons and as the adapter's
 * row-click and row-menu listener; refreshList passes this activity in all three roles when it
 * creates the PlaylistAdapter.
 */
public class Audio586394 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    /**
     * Created once in the static initializer and shared by every instance; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigator;
    private static boolean enabled;
    private String statusText;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Set to true here and never reassigned in this class; when false, onCreateOptionsMenu removes
     * the toolbar share item instead of showing it as an action.
     */
    private boolean showShareButton = true;
    int fallbackColor = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These four flags start true and are not reassigned here; each gates both adding its
     * context-menu entry in onCreateTrackMenu and acting on it in onContextItemSelected.
     */
    private boolean showAlarmOption = true;
    private boolean showNotificationOption = true;
    private boolean showRingtoneOption = true;
    private boolean showShareOption = true;
    /**
     * Receiver fields are null whenever unregistered; onStart creates and registers each only if
     * null, and onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask prefetchTask;
    /**
     * Row index to start playing once both the playlist and the service are available, or -1 for
     * none; read from the "AutoPlayTrack" intent extra in onCreate and reset to -1 by whichever of
     * refreshList or onServiceConnected acts on it first.
     */
    private int autoPlayTrack = -1;
    private int initialRotation = -1;
    private static final String DEFAULT_ACTIVITY_TYPE = "Audio";
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    /**
     * Null until serviceConnection delivers the instance, and nulled in onDestroy; every transport
     * action checks it, so taps made before binding completes do nothing.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private View trackInfoView;
    /**
     * The trackInfo* fields hold the content of the track-info dialog (id 2); showTrackInfo fills
     * them, onPrepareDialog renders them, and they travel through the saved instance state so the
     * dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row item whose details the progress dialog (id 3) is fetching; set before showDialog(3),
     * read in onPrepareDialog to start the fetch, and cleared when results arrive, the fetch fails
     * or the user cancels.
     */
    AudioItem pendingInfoItem;
    /**
     * The running detail-fetch task, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against an item's uri by isNewHtml to decide whether stream details must be fetched
     * again; declared volatile so a write from any thread is seen by the main thread, and saved
     * and restored with the instance state.
     */
    volatile String lastHtml;
    private LocalBroadcastManager broadcastManager;
    /**
     * Carry a pending ringtone request across the asynchronous permission steps: type 1 is
     * ringtone, 2 notification sound, 3 alarm sound, and the type also serves as the permission
     * request code; -1 in either field means no request is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set before bindService is called and serviceBound once the connection
     * arrives; onStop unbinds when either is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the value returned by bindService for the cache service, so onStop only unbinds what
     * was actually bound.
     */
    private boolean cacheBound;
    private AudioCacheApi serviceHolder;
    /**
     * Phase of the paused-time blink; flipped on every blink step.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The toolbar refresh item whose action view shows expansion progress; null when the menu has
     * not been built yet or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress should show once the menu exists; onCreateOptionsMenu replays it,
     * and it is kept in the saved instance state.
     */
    private boolean refreshPending;
    private boolean configRetained;
    /**
     * True when the track resources call for the playlist manager (load, expand, save) instead of
     * a directly built playlist; onStop and onRestart only touch the manager when this is set.
     */
    private boolean playlistExpandable;
    private boolean expandPending;
    /**
     * When true the refresh item stays in the options menu; set together with playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible; its OK and cancel handlers reset
     * it, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    // Toggles the current time display while paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTime, so a blink step can run before
            // it exists; in that case nothing toggles.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    static {
        // Runs once when the class loads, before any instance, so isParentReachable always finds a
        // checker.
        navigator = new AndromoActivity.ParentChecker();
        enabled = true;
    }

    // Assemble a human-readable description of the Track item, if possible
    // e.g. "Title (Artist, Album, Year)"
    private String describeTrack(AudioItem item) {
        // The result stays empty unless the item has a title or a uri; an empty result is returned
        // as "" below so callers can fall back to the app name.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parenthesised part lists whichever of artist, album and year are present,
                // comma separated: title "Song" with artist "A" and year "2001" gives "Song (A,
                // 2001)", album "B" alone gives "Song (B)", and a title with none of the three
                // stays plain.
                if (haveArtist || haveAlbum || haveYear) {
                    String text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else {
                        text += year;
                    }
                    title = text + ")";
                }
                // Streams also carry their URI
                if (item.isStream()) {
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    result = title;
                }
            }
            // No title. Check for URL
            else {
                // With no title, the uri alone describes the item; a null or empty uri leaves the
                // result empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // A non-empty description is wrapped in the listening_to format string; empty stays empty
        // so share handlers can substitute the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the "material" key.
        return navigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names this screen accepts as parents come from a string-array resource instead
        // of code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Ensure we have the storage permissions needed (may prompt user if we need it)
    // type should be 1, 2 or 3 depending on intent (e.g., 1 for ringtone, 2 for notification, 3 for alarm)
    private void ensureStoragePermission(final int type, final int position) {
        // The request is recorded before anything else because the dialog callbacks,
        // onRequestPermissionsResult and the granted branch below all read these fields instead of
        // the parameters.
        pendingType = type;
        pendingPosition = position;
        // Only WRITE_EXTERNAL_STORAGE is checked; the write-settings step has already been handled
        // by the caller or by onActivityResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Storage permission has not been granted.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // If necessary, explain the need for the permission
            if (showRationale) {
                // We show a dialog and request permission
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK asks the system for the permission with pendingType as request
                            // code, so onRequestPermissionsResult sees 1, 2 or 3 and knows which
                            // sound to set; any other button drops the pending request.
                            case Dialog.BUTTON_POSITIVE:
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Audio586394.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the rationale dialog by back or outside tap abandons the
                        // request just like Cancel.
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No need to explain, just request it
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // With permission already held, the type maps straight to a RingtoneManager kind
                // and the request is cleared at once; a type outside 1..3 matches no case and is
                // simply cleared.
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    // Load the playlist, reloading it if it is older than maxAgeMillis
    private void loadPlaylist(long maxAgeMillis) {
        // Loading happens in the playlist manager service; the outcome comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, not
        // as a return value.
        Intent intent = new Intent("com.lorlavio.tflow.Audio586394.PlaylistManager.action.LOAD", null, Audio586394.this, Audio586394_PlaylistManager.class);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586394_playlist.json");
        // onCreate passes one day in milliseconds normally and 0 when the info dialog was open or
        // fetching, so the saved copy's age is compared with a smaller limit in that case.
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean isNewHtml(String html) {
        // A null argument is never new; any non-null value that differs from lastHtml (including
        // when lastHtml is null) is.
        return (html != null && !html.equals(lastHtml));
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared on the calling thread before posting, so the progress dialog's cancel listener
        // finds no task to cancel once results have arrived.
        infoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog, rather than dismissing it, makes
                    // onCreateDialog build a fresh one for the next fetch.
                    removeDialog(3);
                    String shoutcastText = "";
                    // The sentinel from TrackInfo2.empty() is compared by identity, so only a real
                    // result fills the listener statistics.
                    if (info != null && info != TrackInfo2.empty()) {
                        // There is info
                        String linesep = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            // The stream title goes under the track title after a blank line:
                            // title "Radio" with stream title "Song X" becomes "Radio", an empty
                            // line, then "Song X".
                            trackInfoTitle = item.title + linesep + linesep + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines are joined with the platform line separator: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate; online is any non-zero value.
                        shoutcastText = (getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)) +
                                linesep +
                                (getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)) +
                                linesep +
                                (getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)) +
                                linesep +
                                (getString(R.string.metadata_max_listeners,
                                        info.maxListeners)) +
                                linesep +
                                (getString(R.string.metadata_bitrate,
                                        info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, statistics and description can show here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top, unlike a recreated dialog,
                    // which restores the saved scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which reads the fields just set, so
                    // they must be assigned before this call.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void ensureWriteSettings(final int type, final int position) {
        // Recorded first because the answer only arrives later in onActivityResult, which
        // continues with ensureStoragePermission using these values.
        pendingType = type;
        pendingPosition = position;
        // Note that since we manage the request code and process it in onActivityResult(),
        // we just have to show the user a prompt and check Settings.System.canWrite()
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorlavio.tflow"));
                        // Request code 50 is what onActivityResult checks for; the system screen
                        // opened for this package lets the user grant permission to modify system
                        // settings.
                        startActivityForResult(intent, 50);

                    }
                    break;
                    case Dialog.BUTTON_NEGATIVE:
                    default: {
                        // Declining or dismissing the prompt abandons the whole ringtone request.
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button constant it
        // receives; the cancel listener covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so a new message replaces the one on screen
            // instead of queueing behind it; null or empty messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL resets the drawable and uses the inactive tint, SHUFFLE only switches to
            // the active tint and keeps whatever drawable is set, and any other value resets and
            // tints inactive and returns early.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then to the icon and
     * to preferences, so the next getShuffleMode call returns it.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        Playlist currentServicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            currentServicePlaylist = audioService.getPlaylist();
        }
        if (currentServicePlaylist != null) {
            currentServicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only if isSameOrder reports it differs from the local
            // order (or there is no local list); when they already agree it is left as is.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !currentServicePlaylist.isSameOrder(playlist))) {
                currentServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name; getShuffleMode reads it back with valueOf, so renaming an
                // enum constant would make old stored values fail to parse.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before this method returns.
                editor.commit();
            }
        }
        // Show a message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            int color;
            switch (mode) {
                case OFF:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(AttrResolver.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        // The service receives the mode through its own setter, while the local playlist's field
        // is assigned directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show a message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service only counts when it is playing this screen's playlist; otherwise the
        // play button shows even if other audio is running.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible at a time: pause while playing, play
            // otherwise.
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String text) {
        // Looked up on first use and kept; onStop does not null this view, unlike titleView and
        // seekBar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The row index is set on the local playlist before it is handed to the service, so the
        // service receives the list already pointing at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is assumed non-null here (it is set in onCreate); a missing adapter or item
        // makes the call do nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // startIndex 0 and autoplay off go with every playlist handover in this class; the
                // track to play travels in the TRACK_INDEX extra instead.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the cached title view makes refreshPlayerUi treat the title as unset and
                // reload it from the service.
                titleView = null;
                // If the service reference survives but the connection dropped, binding again
                // brings a fresh onServiceConnected, which refreshes the UI itself; when bound,
                // the UI is refreshed here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private static String getEventName() {
        // Yields "audio_event" from the activity type constant.
        return (DEFAULT_ACTIVITY_TYPE.toLowerCase()) + "_event";
    }

    private String getRingtoneLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have
                // labels; callers in this class pass only those three.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void setAsRingtone(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, row valid, item not
        // live, and for ringtones a phone radio; the first failing check shows its toast and
        // nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.itemAt(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // The item is a stream, can't set ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone kind requires a phone radio; notification and alarm
                        // sounds proceed on devices without one.
                        if (!isOnCellRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Ringtones need a phone radio
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Intent to set ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The actual file work happens in SetRingtoneService, which gets the
                            // item, its playlist folder and the kind; its outcome is broadcast to
                            // SetRingtoneReceiver.
                            intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lorlavio.tflow.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install time, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isOnCellRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE
        // counts as no radio.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    void showRefreshAction() {
        // Until the options menu is created there is no item to expand, so the request is
        // remembered and onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag even without an item prevents a later menu creation from showing stale
        // progress.
        refreshPending = false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background color of -1 leaves the controls bar as it is; the text color is always
        // passed on, where -1 means take it from the toolbar theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by instances of this activity for the modes;
        // getPreferences elsewhere uses this activity's own file for the list position and
        // playback state.
        return getSharedPreferences("com.lorlavio.tflow.AudioActivity", MODE_PRIVATE);
    }

    // Return the desired Playlist repeat mode, according to saved preferences or
    // the state of the AudioService, or default mode if none has been set
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        // Missing keys yield OFF, so result is only null when no preferences object is returned;
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        Playlist.RepeatMode result = (preferences != null)
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        // Fallback order: the local playlist's mode, then the service's, then OFF.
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

    // Return the desired Playlist shuffle mode, according to saved preferences or
    // the state of the AudioService, or default mode if none has been set
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPrefs();
        // Same scheme as getRepeatMode with SEQUENTIAL as the default, so preferences normally
        // decide and the playlist or service is only consulted without them.
        Playlist.ShuffleMode result = (preferences != null)
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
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

    private void setTrackTitle(String title) {
        // statusText is the source of truth for the title: it is saved in the instance state and
        // compared with the "no track" string by refreshPlayerUi and the service receiver.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void applyColors(int textColor) {
        // -1 means take the color from the toolbar theme
        if (textColor == -1) {
            int themeResId = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = AttrResolver.getTextColor(AttrResolver.obtainTheme(this, themeResId));
            }
        } else {
            activeColor = textColor;
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary text color when the toolbar theme resolves; the active color is passed as the
        // fallback.
        inactiveColor = activeColor;
        int themeResId = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = AttrResolver.getSecondaryTextColor(AttrResolver.obtainTheme(this, themeResId), activeColor);
        }

        // Play/Pause buttons
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Text views
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        // Prev/Next buttons
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle/Repeat buttons
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    // True if the service is using this activity's playlist
    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a local playlist exists and matches reports the
        // service's playlist as this one; most controls and receivers branch on this.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    private void refreshPlayerUi() {
        // Progress bar stuff
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none has been shown yet or the
                    // "no track" text is showing, so stream text delivered by broadcast is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, shown as 0:00 with
                    // the bar at zero; the same rule applies to the duration below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    String totalText;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTime(totalText);
                    if (audioService.isPlaying()) {
                        // While playing, the ticker takes over updating position once a second;
                        // posting it on the seek bar ties it to that view.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act, so programmatic progress updates do not seek; a
                        // drag while the service plays another list only moves the time label.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String timeText = "0:00";
                setCurrentTime(timeText);
                setTotalTime(timeText);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Request that the playlist be saved
    private void savePlaylist() {
        Intent intent = new Intent("com.lorlavio.tflow.Audio586394.PlaylistManager.action.SAVE", null, Audio586394.this, Audio586394_PlaylistManager.class);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586394_playlist.json");
        // The manager service reads the playlist from this static handover slot, so it must be set
        // before the SAVE intent starts.
        Audio586394_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Bring a newly loaded playlist in line with the one the service is using
    private void syncWithService(Playlist newList) {
        // Moves the service onto a freshly loaded list without losing its place: the current index
        // and playback state are carried over, then the new list is handed to the service.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service already holds the current local list, isSame skips the index
                // search and only the playback state is copied.
                if (!servicePlaylist.isSame(playlist)) {
                    // If the service is playing an unrelated list, it keeps that list and this
                    // method returns without handing over anything.
                    if (!servicePlaylist.matches(newList)) {
                        return;
                    }
                    // Use the service's index to sync to our new playlist
                    int index = servicePlaylist.currentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by uri. Example: index 3 holding the current item keeps 3;
                    // otherwise an item found at 5 gives 5, and none found gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the new list leaves the new list's current index
                    // unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist yet, which then simply receives the
            // new list.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    void refreshList() {
        // Called from broadcasts as well as onCreate; before the view is set up there is nothing
        // to refresh.
        if (recyclerView == null) {
            return;
        }
        // Update the list
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as context and both listeners; later
            // calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio586394));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new or replaced list triggers a cache sync so the rows show current download and
        // playback states.
        startCacheSync();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Restores the scroll position saved by savePosition, defaulting to the top row.
            int value = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(value);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // We were asked to start playing a specific track
                boolean playingSameList = playlist.matches(audioService.getPlaylist());
                // The requested track only starts if the service is stopped, or paused on a
                // different list; a service already playing anything, or paused on this list, is
                // left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (expandPending) {
                boolean playingSameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSameList)) {
                    playTrack(0);
                }
            } else {
                // With no play request there is nothing to clear, so the method ends here.
                return;
            }
            expandPending = false;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as NO_POSITION from a detached row, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The menu group id names the action and the item id carries the row position;
                // onContextItemSelected decodes both, with 6 meaning track info.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone, the only entry that needs a phone radio, is offered only when one is
            // present, matching the check in setAsRingtone.
            if (showRingtoneOption && isOnCellRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first so the views looked up below exist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio586394_activity_title);

        // After this we will have inflated controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub's place; NO_ID leaves the inflated root
        // with the id from its own layout file.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsLayout = stub.inflate();
            if (controlsLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are also found lazily by updatePlayPauseButtons; wiring them
        // here makes this activity their click listener.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without null checks in many methods, so the layout must provide
        // this view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = AppInfo.getAccentColor(this);
        }

        // True if track info was being shown or fetched
        boolean trackInfoPending;
        // On recreation the dialog, title and refresh state come back; trackInfoPending becomes
        // true if the info dialog was open or a detail fetch was under way.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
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
                // The restored title is shown at once so the bar does not flash "no track" before
                // the service connects.
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Examine the incoming intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        expandPending = false;
        // see if playlist is rebuilding
        if (!Audio586394_PlaylistManager.isLoading(this)) {
            // Determine whether we have data in our tracks string arrays
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio586394_track_types,
                    R.array.Audio586394_track_files);
            // An expandable playlist goes through the manager; needRefresh keeps the refresh item
            // in the menu so the user can rebuild it.
            if (playlistExpandable) {
                needRefresh = true;
                // One day in milliseconds normally, 0 when track info was open or fetching.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio586394/playlist_1025188_869760_586394";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio586394_track_files,
                        R.array.Audio586394_track_titles,
                        R.array.Audio586394_track_descriptions,
                        R.array.Audio586394_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation these flags were restored above; only a fresh start while loading
            // must compute them.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio586394_track_types,
                        R.array.Audio586394_track_files);
            }
            // A rebuild already running in the manager shows progress in the toolbar, replayed
            // once the menu exists.
            if (Audio586394_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is stored in initialRotation.
            initialRotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies toolbar colors.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops the blink and cancels any detail fetch so neither touches views after destruction.
        blinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    ensureStoragePermission(pendingType, pendingPosition);
                }
            } else {
                // Returning without the grant abandons the pending request.
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the pending types used when asking; the row comes from
        // pendingPosition, because the callback carries no position.
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // If a result is received that doesn't match our permissions request
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every outcome, granted or not, so a later request starts clean.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the local playlist to the service and starts at its current index, or
                // 0 with no playlist; without a bound service the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this list; otherwise they
                // just move the highlighted row and redraw.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // If we're not playing, just highlight the previous row
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // If we're not playing, just highlight the next row
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes based on the stored mode, not
                // the icon.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as a toolbar action with the share icon; when share is
        // disabled it is removed.
        if (showShareButton) {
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
        // The refresh item is kept only for expandable playlists; a refresh requested before the
        // menu existed is replayed now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked entry in each submenu follows the stored mode, so the menu matches
                // the toolbar buttons each time it opens.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default, so any mode other than the two named ones checks the Off
                // entry.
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
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.RepeatMode customMode = null;
        Playlist.ShuffleMode customShuffleMode = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
            case R.id.refresh:
                // Saving the scroll position first lets refreshList return to it after the rebuilt
                // list arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share: {
                String trackText = "";
                // A service with a track supplies the text: its title in the listening_to format
                // unless it is the "no track" text, followed by the uri for a stream item.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackTitle();
                    if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        // Service is active and has a valid track title
                        trackText = (getString(R.string.listening_to, trackName));
                    }
                    // Streams also carry their URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    trackText = describeTrack(playlist.currentItem());
                }
                // If we don't have a track yet, just tell about the program
                String shareText = trackText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor))
                        : trackText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
            }
            break;
            case R.id.shuffle_mode_on:
                customShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(customShuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                customShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(customShuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                // The repeat entries act only with a playlist present; without one they fall
                // through to the base class.
                if (playlist != null) {
                    customMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(customMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    customMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(customMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    customMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(customMode, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }
        // Any case that left the result false is passed to the base class, including toolbar items
        // this class does not handle.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so onCreate and refreshList can restore it
        // after the screen returns.
        savePosition();
        configRetained = false;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playback state name and current index are written under "playerState"
                    // and "currentTrack" only when a playlist exists.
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
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is pending; onCreate treats its presence as
        // pending track info.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll offset is captured at save time; without the view the last
        // known offset is still saved below.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Ask the playlist manager to rebuild the playlist from the track resources
    private void expandPlaylist() {
        // Expansion also runs in the manager service; a fresh empty playlist carrying the key,
        // modes and id is placed in the handover slot so the expanded result keeps them.
        Intent intent = new Intent("com.lorlavio.tflow.Audio586394.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio586394_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio586394/playlist_1025188_869760_586394";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio586394_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource ids let the service read the track arrays itself; SAVE_AFTER_EXPANDING
        // asks it to write the result to the same file the load step reads.
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586394_track_files);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586394_track_titles);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586394_track_descriptions);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586394_track_types);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586394_playlist.json");
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            // Returning to the screen repeats the last completed step: an expanded list is
            // expanded again, a saved one is reloaded with a one-day maximum age.
            PlaylistStatus status = Audio586394_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is bound or still in flight; BIND_AUTO_CREATE creates
        // the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lorlavio.tflow.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service binding is independent; its connection starts a cache sync once the
        // service arrives.
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.lorlavio.tflow.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioCacheServiceReceiver == null) {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.createClientFilter());
        }
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.lorlavio.tflow.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.lorlavio.tflow.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.lorlavio.tflow.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.lorlavio.tflow.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.lorlavio.tflow.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.lorlavio.tflow.Audio586394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.lorlavio.tflow.Audio586394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.lorlavio.tflow.Audio586394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.lorlavio.tflow.Audio586394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.lorlavio.tflow.Audio586394.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
        // Shows the idle state until the service connection refreshes it with real playback data.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio586394_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The running sync is cancelled because it reads the service and cache references that are
        // released below.
        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // These views are dropped so the next refreshPlayerUi or setTrackTitle looks them up
        // again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, which may hold null; every later
            // use is null-checked.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it reflects whatever list the service
            // already holds.
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // The service is paused. Start blinking.
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already has a non-empty list matching ours, its object
                    // replaces ours, so the adapter and the service share one list and one current
                    // index.
                    if (playlist.matches(servicePlaylist)) {
                        // Replace the current playlist with the service version
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                        startCacheSync();
                    }
                } else {
                    // A service with no list, or an empty one, receives the local playlist
                    // instead.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent starts as soon as both the playlist
                // and the service exist.
                if (autoPlayTrack >= 0) {
                    // We were asked to start playing a specific track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandPending = false;
                } else if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache service is told which file to use and which to preload before the first
            // sync reads its records.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio586394_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    void stopBlinking() {
        // Stopping also forces the time back to visible, because the blink may have left it
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Each run reads the service position and reschedules itself one second later only
            // while the service is still playing, so the loop ends on pause or stop.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return DEFAULT_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio586394_activity_title));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                // Dialog 3 is the indeterminate wait shown while details are fetched; cancelling
                // it cancels the fetch and removes the dialog so it is rebuilt next time.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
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
        switch (id) {
            case 2: {
                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, divider and text only when its field is non-empty; the title falls back
                // to the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (!(trackInfoArtist != null && trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (!(trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (!(trackInfoYear != null && trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (!(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (!(trackInfoDescription != null && trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout, when the
                                // description text has its final height; otherwise the saved
                                // offset could not be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;
            case 3: {
                // Dialog 3 starts the fetch chosen by the item's source; with no pending item, for
                // example after the fetch already finished, the dialog is removed instead.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // For live streams details are fetched only if isNewHtml reports the uri
                        // as new; otherwise the dialog is shown straight away from the item.
                        boolean isNew = isNewHtml(item.uri);
                        if (isNew) {
                            pendingInfoItem = item;
                            StreamInfoTask.Listener listener = new TrackInfoTaskListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            uiHandler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoListener listener = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String folder = playlist.folder;
                                String fileName = item.uri;
                                // An asset path is the playlist folder plus the uri: folder
                                // "music" with uri "a.mp3" opens "music/a.mp3", while a null or
                                // empty folder opens "a.mp3".
                                String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets go to RemoteInfoTask with
                            // their uri.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                }
                            }
                        });
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    // Reconciles the cache states of the playlist's tracks with the files and the player
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /** Brings the rows' cache records in line with the files and the player, off the main thread. */
    private void startCacheSync() {
        // Only the newest sync should report; a cancelled task skips its redraw in onPostExecute.
        if (prefetchTask != null)
            prefetchTask.cancel(true);
        prefetchTask = new CacheSyncTask();
        prefetchTask.activity = this;
        prefetchTask.execute();
    }

    /**
     * Runs on a background thread and reads the activity's playlist, cache and service fields once
     * at the start; a true result makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio586394 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService service = activity.audioService;
            boolean changed = false;
            if (playlist != null && cache != null) {
                boolean cacheUsable = NetworkState.canUseCache();
                boolean wifi = NetworkState.isWifi();
                if (service != null) {
                    // Check whether the service is playing our playlist and which track is current
                    boolean isPlayingThis = playlist.matches(service.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = isPlayingThis ? service.getCurrentItem() : AudioItem.empty();
                    String uri;
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.itemAt(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isPlayingThisTrack = item.matches(playingItem);
                            // First, make sure any finished downloads have valid files
                            if (cache.isTracked(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.pinned) {
                                    // See if the file still exists
                                    boolean valid =
                                            cacheUsable && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                                    new File(cache.getPath(cacheItem.path)).exists();
                                    if (!valid) {
                                        cache.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded. Check whether the file exists. If it does not, set to NONE.
                                    boolean valid =
                                            cacheUsable && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                                    new File(cache.getPath(cacheItem.path)).exists();
                                    if (valid) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Restore any queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are re-queued only on Wi-Fi, and only for
                                // downloadable items that are not live.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        cache.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Playing and streaming should only be marked for the current item
                                    if (!isPlayingThis || !isPlayingThisTrack) {
                                        cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Mark the current item with the player's state
                            if (isPlayingThis && isPlayingThisTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (service.isPaused()) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only check that finished downloads still have their files
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.isTracked(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.pinned) {
                                    // See if the file still exists
                                    boolean valid =
                                            cacheUsable && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                                    new File(cache.getPath(cacheItem.path)).exists();
                                    if (!valid) {
                                        cache.setItemFlag(uri, false);
                                    } else {
                                        // The file exists. No need to take any action.
                                        continue;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        // Downloaded. Check whether the file exists. If it does not, set to NONE.
                                        boolean valid =
                                                cacheUsable && cacheItem.path != null && cacheItem.path.length() > 0 &&
                                                        new File(cache.getPath(cacheItem.path)).exists();
                                        if (valid) {
                                            cache.setItemFlag(uri, true);
                                        } else {
                                            cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // Rows are redrawn only when the sync finished uncancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Determine which action was selected
        int position = item.getItemId();    // This identifies the row in question
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(position);
                    if (item2 != null) {
                        item2.source.isLive();
                        // The item is stored for onPrepareDialog, which starts the fetch when
                        // dialog 3 is shown.
                        pendingInfoItem = item2;
                        showDialog(3);
                    }
                }
            }
            break;
            // Ringtone
            case 1:
                if (showRingtoneOption) {
                    // Setting a sound first needs write-settings access, then storage permission;
                    // each step can prompt and the last calls setAsRingtone.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        ensureWriteSettings(1, position);
                    }
                    return true;
                }
                break;
            // Notification sound
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        ensureWriteSettings(2, position);
                    }
                    return true;
                }
                break;
            // Alarm sound
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        ensureWriteSettings(3, position);
                    }
                    return true;
                }
                break;
            // Share
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.itemAt(position);
                        if (item2 != null) {
                            String text = describeTrack(item2);
                            // The row's description is shared, falling back to the app name when
                            // the item has neither title nor uri.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor))
                                    : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download, then play
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(position);
                    // Download-then-play applies only to downloadable items that are not live
                    // streams.
                    if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                        // A fresh request code per PendingIntent keeps two pending plays from
                        // being treated as the same PendingIntent and overwriting each other.
                        int requestCode = IdGenerator.next();
                        Playlist playlist2 = playlist;
                        String trackTitle = item2.title;
                        Intent intent = new Intent("com.lorlavio.tflow.audio.action.PLAY", null, Audio586394.this, AudioService.class);
                        // Start playback for this track (and this playlist)
                        intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", position);
                        intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_ID", playlist2.id);
                        }
                        intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_MANAGER_PREFIX", Audio586394_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.lorlavio.tflow.extra.TITLE", trackTitle);
                        }
                        // The play intent carries a PendingIntent that reloads this playlist file,
                        // so the service can rebuild the list when the download finishes.
                        Intent loadIntent = Audio586394_PlaylistManager.createLoadIntent(Audio586394.this, "Audio586394_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(Audio586394.this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        // Construct a PendingIntent
                        PendingIntent pendingIntent = PendingIntent.getService(Audio586394.this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service and passes the play
                            // intent for autoplay.
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorlavio.tflow.extra.FROM_URI", item2.uri);
                                // Start playback once the download completes
                                downloadIntent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
            }
            break;
            // Download only
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(position);
                    if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                        // A bound cache service queues the download; otherwise the same request is
                        // sent as a started-service intent with autoplay off.
                        if (cacheService != null) {
                            cacheService.queueDownload(item2.uri);
                        } else {
                            Intent intent = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
            }
            break;
            // Cancel download
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.itemAt(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
            }
            break;
            // Play
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause
            case 16:
                // Pause and stop act only on the row that is current in the list the service is
                // playing.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Stop
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Restart
            case 18: {
                // Restart on the current playing row seeks to zero and resets its stored progress;
                // on other rows only the stored progress is reset, which needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean done = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getKey(position), 0);
                        }
                        done = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getKey(position), 0);
                        done = true;
                    }
                    if (done) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;
            // Delete from cache
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(position);
                    if (item2 != null) {
                        if (cacheService != null) {
                            // Deleting goes to the bound cache service when present, else through
                            // a DELETE intent.
                            cacheService.deleteCached(item2.uri);
                        } else {
                            Intent intent = new Intent("com.lorlavio.tflow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break out without acting still report the item as handled.
        return true;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorlavio.tflow.Audio586394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tests whether the service
                // held no list or the old local one.
                boolean audioServicePlayingThis = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio586394_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The loaded list takes the stored modes, is synced with the service, shown,
                    // and saved again to the playlist file.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Re-save the playlist
                    savePlaylist();
                    if (audioServicePlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // If the service is paused on this list, the current time starts blinking as
                    // it does after binding.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // The service is paused. Blink the current time.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lorlavio.tflow.Audio586394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we were not able to load our playlist, start expanding now.
                expandPlaylist();
            } else if ("com.lorlavio.tflow.Audio586394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, without the save step (the expand request asked the service
                // to save) and without refreshing the transport bar.
                boolean audioServicePlayingThis = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio586394_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (audioServicePlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.lorlavio.tflow.Audio586394.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // Only an expansion error hides the progress view; load and save errors change
                    // nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorlavio.tflow.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only update the UI while the service is using our playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lorlavio.tflow.broadcast.STATE_CHANGED".equals(action)) {
                String playState = intent.getStringExtra("com.lorlavio.tflow.extra.STATE");
                intent.getIntExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playState)) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing: {
                        // Refresh UI if necessary
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorlavio.tflow.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The new position arrives in the broadcast; the seek bar is only updated when
                    // it exists.
                    int position = intent.getIntExtra("com.lorlavio.tflow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lorlavio.tflow.extra.NOW_PLAYING_TEXT");
                // Empty text means no track; non-empty text arriving after the service has stopped
                // is replaced by an empty title unless "no track" is already showing.
                if (text != null && text.length() != 0) {
                    // Once stopped, clear the text unless it is already the "no track" message
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.lorlavio.tflow.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title while it is shown.
                String message = intent.getStringExtra("com.lorlavio.tflow.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download started, ended or went away: the rows show it, and a sync brings the
            // records in line with the files.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            // Runs after the redraw so rows show cache state changes at once and again once the
            // sync has checked the files.
            startCacheSync();
        }
    }
}
