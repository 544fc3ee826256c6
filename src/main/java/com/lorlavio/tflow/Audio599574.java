/*
 * Shows one audio playlist as a list with a player bar, drives playback through a bound
 * AudioService, and keeps per-track download records through a bound AudioCacheService. onCreate
 * gets the playlist in one of two ways: it builds it straight from resource arrays, or it asks
 * Audio599574_PlaylistManager to load or expand it. In the second case the manager's broadcasts
 * install it through PlaylistManagerReceiver, which hands it to the player service with
 * syncServicePlaylist. onStart binds both services and registers the local receivers, and onStop
 * unbinds and unregisters them again. Once both sides agree the playlists match, the playlist
 * object is shared with the player service, and shuffle and repeat modes live in a private
 * preferences file that the toolbar, menu and indicators all read.
 */
package com.lorlavio.tflow;

import android.Manifest;
import android.annotation.SuppressLint;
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

import com.lorlavio.tflow.CacheItem.CacheState;
import com.lorlavio.tflow.Playlist.AdvanceReason;
import com.lorlavio.tflow.Playlist.LoadMode;
import com.lorlavio.tflow.Playlist.RepeatMode;
import com.lorlavio.tflow.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons. updateList also passes it to
 * PlaylistAdapter as the row click and row menu listener, so all list and button input lands in
 * this class.
 */
public class Audio599574 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Starts at -1 to mean not yet set. onCreate fills it once, and both share paths pass it to
     * AppInfo.getAppName when no track text can be built.
     */
    int appNameId = -1;
    private static boolean sActive = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it about the parent screen.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in playbackConnection and dropped in onDestroy. It stays null until the
     * first connection completes, so the methods that use it check it for null.
     */
    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection and cleared in onStop. While it is null, the
     * download, queue and delete actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    /**
     * showToast reuses one Toast, so a new message replaces the text on screen rather than queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; null until that dialog has been created once.
     */
    private View infoView;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState saves it and
     * onPrepareDialog reapplies it after the description is filled in; each new track resets it to
     * 0.
     */
    int infoScrollY;
    /**
     * The info fields hold what the track info dialog shows. The info listeners and showTrackInfo
     * write them, and they travel through the saved instance state so the dialog can be refilled
     * after the activity is recreated.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose information is being fetched. It is set before showDialog with id 3 and cleared
     * when a result or failure arrives or the progress dialog is cancelled. onSaveInstanceState
     * stores it, and onCreate treats a restored one as pending track info.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a live stream's uri against this value; it is saved and restored under
     * the LastBad7Html key.
     */
    volatile String lastHtml;
    /**
     * Every receiver of this activity is registered with this process-local manager, so only
     * broadcasts sent through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    /**
     * Visibility toggle for the blinker; each blink flips it.
     */
    private boolean blinkOn = false;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu starts the spinner once it has found the refresh item.
     */
    private boolean progressPending;
    /**
     * Toolbar swatch colour kept from onToolbarSwatchReady and applied as the player bar's
     * background.
     */
    private int toolbarColor;
    /**
     * Created when the activity is constructed, so its posts run on the main thread. It defers
     * dialog work out of onPrepareDialog and the info callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the mode that setRepeatMode saved under REPEAT_MODE, with OFF as the default. Because
     * getString gets a default, valueOf receives a name, and the playlist and service fallbacks
     * below are reached only when no preferences object comes back. A stored string that is not a
     * RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }
    /**
     * Same lookup as getRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default. The stored value, not the playlist's field, decides the toggle in
     * onClick and which menu entry is checked.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * Named preferences file holding the repeat and shuffle modes. It is separate from
     * getPreferences, the activity's own file, where savePosition and updateList keep the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorlavio.tflow.AudioActivity",
                Context.MODE_PRIVATE);
    }
    /**
     * Maps a RingtoneManager sound type to its label for error toasts: 1 is ringtone, 2
     * notification, 4 alarm. Menu type 3 (alarm) has already been turned into 4 before it reaches
     * here, and any other value throws.
     */
    private String getTypeLabel(int type) {
        int msgId = 0;
        switch (type) {
            case 1:
                msgId = R.string.ringtone;
                break;
            case 2:
                msgId = R.string.notification_sound;
                break;
            case 4:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(msgId);
    }
    /**
     * Writing system sound settings needs a runtime grant from API 23 (M) on. On older releases
     * the manifest permission is enough, so the check returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }
    /**
     * Counts the device as having telephony unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also leaves it true. Used to hide and refuse the ringtone action on devices
     * that cannot take calls.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() ==
                TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;
        return hasTelephony;
    }
    /**
     * Builds the share text for one item: the title, then any of artist, album and year in
     * parentheses separated by commas, then the uri for streams. Without a title the uri alone is
     * used. For example, title Song, artist Ann, no album and year 1999 give Song (Ann, 1999). A
     * null item, or one with neither title nor uri, gives an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    // OK, we have some ID3 tags
                    text += " (";
                    // Artist leads when present, with album and year after it. Without an artist,
                    // album leads and year follows, so no leading comma appears.
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", ";
                            text += album;
                        }
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", ";
                                text += year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ')';
                }
                // Streams get their uri after the title and tags, separated by a space when text
                // comes before it.
                if (item.isStream()) {
                    String url = item.uri;
                    if (text.length() > 0)
                        text += " ";
                    text += url;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        // An empty result stays empty rather than becoming a bare listening_to string, so callers
        // can substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    /**
     * Asks the user to grant write-settings through the system screen. The type and track are
     * stored first because the answer arrives later in onActivityResult, which resumes with
     * checkStoragePermission. Declining or cancelling resets both to -1.
     */
    private void requestWriteSettings(final int type, final int track) {
        permissionRequest = type;
        permissionTrack = track;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case Dialog.BUTTON_POSITIVE:
                        @SuppressLint("InlinedApi")
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the system open this app's write-settings toggle
                        // rather than a general list.
                        intent.setData(Uri.parse("package:com.lorlavio.tflow"));
                        // Request code 50 is the one onActivityResult recognises as the return
                        // from this screen.
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        permissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        });
    }
    /**
     * One listener serves both buttons, so it has to tell them apart by the id it receives. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }
    /**
     * Pending sound request kept across the permission round trip: the menu type (1 ringtone, 2
     * notification, 3 alarm) and the track index, both -1 when nothing is pending. The type also
     * serves as the permission request code.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;
    /**
     * Makes sure external storage can be written before setting a sound. If already granted it
     * acts at once; if Android suggests a rationale it explains first and requests on OK;
     * otherwise it requests straight away. Requests use the menu type as the request code, so
     * onRequestPermissionsResult can finish the right action.
     */
    private void checkStoragePermission(final int type, final int track) {
        permissionRequest = type;
        permissionTrack = track;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case Dialog.BUTTON_POSITIVE:
                                // permissionRequest was set to type just above, so this uses the
                                // same request code as the direct request below.
                                ActivityCompat.requestPermissions(Audio599574.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Converts the menu type to the RingtoneManager type; menu type 3 becomes 4, the alarm
            // type.
            switch (type) {
                case 1:
                    setTrackAsSound(track, 1);
                    break;
                case 2:
                    setTrackAsSound(track, 2);
                    break;
                case 3:
                    setTrackAsSound(track, 4);
                    break;
            }
            // Nothing is pending once the action has been carried out.
            permissionRequest = -1;
            permissionTrack = -1;
        }
    }
    /**
     * Finishes a storage permission request started by checkStoragePermission. Codes 1 to 3 are
     * the menu types and are mapped to RingtoneManager types the same way. An empty grant array,
     * which occurs when the request was interrupted, counts as a refusal. Pending state is cleared
     * on every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequest = -1;
        permissionTrack = -1;
    }
    /**
     * Hands one playlist track to SetRingtoneService as the given sound type, after ruling out
     * cases that cannot go ahead: no mounted external storage, no playlist, an invalid index, a
     * live stream, or a ringtone on a device without telephony. Each refusal shows a long toast
     * naming the reason, and where relevant the sound type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            // An out-of-range index leaves item null, which ends in the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex))
                item = playlist.itemAt(trackIndex);
            if (item != null) {
                if (item.source.isLive()) {
                    String toastText =
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(type));
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                } else {
                    // RingtoneManager.TYPE_RINGTONE is 1, the same value getTypeLabel maps to the
                    // ringtone label.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the type as
                        // extras. Asset items are opened relative to that folder elsewhere in this
                        // class.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorlavio.tflow.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
    }
    /**
     * Registered in onStart with the filter from AudioCacheService.createClientFilter and
     * unregistered in onStop, so it only runs while the activity is started.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download started, ended or went away: the rows show it, and a sync brings the
            // records in line with the files.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            startCacheSync();
        }
    }
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions; it reads the action but
     * changes no state for either one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorlavio.tflow.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Asks Audio599574_PlaylistManager to read the saved playlist file, passing a maximum age in
     * milliseconds. That is one day from onCreate and onRestart, or 0 from onCreate while track
     * info is pending. The answer comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lorlavio.tflow.Audio599574.PlaylistManager.action.LOAD",
                null, this, Audio599574_PlaylistManager.class);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME",
                "Audio599574_playlist.json");
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }
    /**
     * Tints for enabled and disabled indicators. applyThemeColors replaces the initial value at
     * the end of onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is raised before bindService, so a second onStart or playTrack does not bind
     * again while the first connection is still pending. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the row menu and the toolbar share item. onCreateTrackMenu uses them to
     * add entries, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOption = true;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from resource arrays through Audio599574_PlaylistManager. When
     * true, the playlist is loaded, expanded and saved through that service instead of being built
     * in onCreate.
     */
    private boolean playlistExpandable;
    private boolean playFirstTrack;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only when onCreateOptionsMenu kept it. While it is null,
     * startRefreshAnimation falls back to progressPending.
     */
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Shows the current playlist in the list. It creates the adapter on the first call and swaps
     * its playlist afterwards, starts a cache sync, and scrolls to the position savePosition
     * stored. Finally, when both playlist and service are present, it plays a requested track and
     * consumes the request so later calls do not replay it.
     */
    private void updateList() {
        if (recycler == null)
            return;
        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio599574));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts when the service is stopped, or when
                // it is paused on some other playlist. A service paused on this playlist is left
                // alone and keeps its pause point.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                // The request is cleared even when the service was busy, so it is tried only once.
                autoPlayTrack = -1;
                playFirstTrack = false;
            } else if (playFirstTrack) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
                playFirstTrack = false;
            }
        }
    }
    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible
     * (NO_POSITION is -1), together with the playlist's playback state name and current index.
     * commit writes synchronously, which suits its calls from onPause and just before a refresh
     * replaces the list.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack",
                                playlist.currentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    //----------------------------------------------------------------------------
    //  Player
    //----------------------------------------------------------------------------
    private AudioCacheApi cacheApi;
    /**
     * Player bar views, looked up lazily. onStop nulls titleView and seekBar, so a later refresh
     * finds fresh instances.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 for none. updateList
     * or onServiceConnected, whichever first runs with both playlist and service available, plays
     * it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the service holds a playlist that matches this one, whatever its playback state.
     * It gates sending transport actions and reacting to service broadcasts, and returns false
     * without a service.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }
    /**
     * Rebuilds the player bar from the service. When the service holds this playlist, it enables
     * seeking, sets the bar's maximum to the duration, and shows position and duration, with 0:00
     * for a -1 reading. It also starts the one-second progress poll while playing. Otherwise it
     * disables the bar, clears times and title, stops blinking and redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is applied only when no title or the no_track
                    // placeholder is shown. A now-playing text already set by a broadcast is
                    // therefore not overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // progressUpdater reposts itself every 1000 ms while the service reports
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist. Progress
                // set by the poll and the broadcasts arrives with fromUser false and is ignored
                // here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recycler is assigned in onCreate and is used here without a null check.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this playlist, play in every other case.
     */
    private void updateControls(boolean playing) {
        int visibility;
        if (playing && isPlaylistPlaying()) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing && isPlaylistPlaying()
                    ? View.VISIBLE : View.GONE);
    }
    /**
     * statusText mirrors the shown title. Other code compares it with the no_track string to tell
     * a real title from the placeholder, and it is saved across recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(statusText);
    }
    private String statusText;
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }
    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    /**
     * Tints the shuffle button for the given mode. SHUFFLE only switches the tint to the active
     * colour and keeps whatever drawable is set. Every other mode resets the drawable and uses the
     * inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton iv = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Applies a shuffle mode to the local playlist, shuffling it when shuffle is turned on, and
     * then to the service's playlist. The service list is shuffled separately only when playlist
     * is null or isSameOrder reports a different order. The mode is then shown, written under
     * PLAYLIST_MODE for getShuffleMode, and announced when msg is not empty; menu callers pass
     * null to stay silent.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist listInService = audioService.getPlaylist();
            if (listInService != null) {
                listInService.shuffleMode = mode;
                if (mode == ShuffleMode.SHUFFLE)
                    if ((playlist == null || !listInService.isSameOrder(playlist)))
                        listInService.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }
    /**
     * Shows the repeat mode. OFF uses the plain icon with the inactive tint; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeat = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            AttrResolver.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator, and
     * writes REPEAT_MODE so getRepeatMode returns it later. A toast follows only for a non-empty
     * msg.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }
    //----------------------------------------------------------------------------
    //  Handling of click and context-click events on list rows
    //----------------------------------------------------------------------------
    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored; any other index starts that track through playTrack.
        if (index < 0)
            return;
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }
    /**
     * Builds a row's context menu. The group id names the action and the item id carries the track
     * index, which onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. For example, sharing row 5 adds an item in group 4 with id 5. A
     * missing playlist or an invalid index adds nothing.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.itemAt(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Ringtone also needs telephony, matching the refusal in setTrackAsSound.
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
    /**
     * Decodes a row menu choice: the item id is the track index and the group id is the action.
     * Groups 1 to 4 and 6 match onCreateTrackMenu. Groups 11 to 19 are cache and transport
     * actions: download and play, queue, cancel, play, pause, stop, restart from zero and delete.
     * Handled groups return true; other groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    if (!ringtoneEnabled)
                        break;
                    // Without the write-settings grant, the request detours through the system
                    // screen and onActivityResult resumes with checkStoragePermission. Both paths
                    // carry the menu type, not the RingtoneManager type.
                    if (canWriteSettings())
                        checkStoragePermission(1, index);
                    else
                        requestWriteSettings(1, index);
                    break;
                case 2:
                    if (!notificationEnabled)
                        break;
                    if (canWriteSettings())
                        checkStoragePermission(2, index);
                    else
                        requestWriteSettings(2, index);
                    break;
                case 3:
                    if (!alarmEnabled)
                        break;
                    if (canWriteSettings())
                        checkStoragePermission(3, index);
                    else
                        requestWriteSettings(3, index);
                    break;
                case 4:
                    if (!shareEnabled)
                        break;
                    // Share uses the text from buildListeningText and falls back to the app name
                    // when the item yields nothing.
                    String text = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.itemAt(index);
                        if (currentItem != null) {
                            text = buildListeningText(currentItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog picks up the item
                // and starts the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads a downloadable, non-live item and plays it when the download finishes.
                // The play request is a PendingIntent to AudioService carrying the track, the
                // playlist id, the manager prefix and a second PendingIntent that reloads the
                // playlist file. Each PendingIntent gets its own IdGenerator code, because
                // PendingIntents with the same code and an equal intent are matched, and flag 0
                // would keep the earlier extras.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLive()) {
                                int requestCode = IdGenerator.next();
                                // Local copy of the field used to build the intent; the null check
                                // below still applies to it.
                                Playlist playlist = this.playlist;
                                String trackName = audioItem.title;
                                intent = new Intent("com.lorlavio.tflow.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", index);
                                // Player type 0 is the same value that onStart and onClick send.
                                intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                    intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_ID",
                                            playlist.id);
                                intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio599574_PlaylistManager.getActionPrefix());
                                if (trackName != null && !trackName.isEmpty())
                                    intent.putExtra("com.lorlavio.tflow.extra.TITLE", trackName);
                                Intent load = Audio599574_PlaylistManager.createLoadIntent(this,
                                        "Audio599574_playlist.json");
                                intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(),
                                                load, 0));
                                PendingIntent callback = PendingIntent.getService(this,
                                        requestCode, intent, 0);
                                // With the bound service the download starts directly. Otherwise
                                // the same request is sent by starting the service with the
                                // DOWNLOAD action, AUTOPLAY true and the callback.
                                if (callback != null) {
                                    if (cacheService != null)
                                        cacheService.download(audioItem.uri,
                                                false, true, callback);
                                    else {
                                        Intent cache = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cache.putExtra("com.lorlavio.tflow.extra.FROM_URI",
                                                audioItem.uri);
                                        cache.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", true);
                                        cache.putExtra("com.lorlavio.tflow.extra.AUTOPLAY_INTENT",
                                                callback);
                                        startService(cache);
                                    }
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                } else
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without playback: directly when the service is bound,
                // otherwise by starting the service with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLive()) {
                                if (cacheService != null)
                                    cacheService.queueDownload(audioItem.uri);
                                else {
                                    Intent cache = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cache.putExtra("com.lorlavio.tflow.extra.FROM_URI",
                                            audioItem.uri);
                                    cache.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", false);
                                    startService(cache);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound service; without it this does nothing.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            if (cacheService != null)
                                cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both play groups start the row through playTrack.
                case 14:
                case 15: {
                    playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only on the row that is current in this playlist while the
                // service holds it, so choosing them on another row does nothing. Auto-play is
                // turned off before the action is sent.
                case 16: {
                    if (audioService != null && playlist != null &&
                            isPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null &&
                            isPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets a track's stored progress to 0 under its playlist key. If the row is the
                // one playing, it also seeks the player to the start. Rows are redrawn only when
                // something was reset.
                case 18: {
                    boolean done = false;
                    if (audioService != null && playlist != null) {
                        if (isPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress2(playlist.getKey(index), 0);
                            done = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getKey(index), 0);
                                done = true;
                            }
                        }
                        if (done) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or by starting the service
                // with the DELETE action when it is unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            if (cacheService != null)
                                cacheService.deleteCached(audioItem.uri);
                            else {
                                Intent cache = new Intent("com.lorlavio.tflow.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.lorlavio.tflow.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cache);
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
        return super.onContextItemSelected(item);
    }
    /**
     * Analytics hooks for the superclass; they give the title and the type name of this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599574_activity_title);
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
     * Class names of the possible parent screens, taken from resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * The shared static checker decides whether the parent screen is reachable, for the material
     * style.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = sParentChecker.isReachable(this,
                "material");
        return reachable;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Request code 50 is the return from the write-settings screen. The grant is rechecked with
     * canWriteSettings rather than read from resultCode. If it was granted and a request is
     * pending, the flow continues to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionTrack != -1)
                    checkStoragePermission(permissionRequest, permissionTrack);
            } else {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the player bar. Play hands this playlist to the service and plays its current index,
     * or 0 with no playlist; pause and stop go to the service. Previous and next go to the service
     * only while it holds this playlist; otherwise they just move the local cursor and redraw the
     * rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // currentIndex can be -1 when nothing is selected; that value is passed on
                    // unchanged.
                    intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying returns false without a service, so the service calls in this
                // branch are reached only with one.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode: SEQUENTIAL turns shuffle on and any other mode
                // turns it off. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    /**
     * Sets up the screen and the playlist: it inflates the player controls, wires the buttons,
     * prepares the list, and restores dialog and title state. If the playlist manager is idle, an
     * expandable playlist is loaded from its file asynchronously, and any other playlist is built
     * from the resource arrays and shown at once. If the manager is busy, only the flags are set
     * and the spinner resumed, because its broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio599574_activity_title);
        ViewStub stub = (ViewStub)
                findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID is -1, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }
        // The buttons are looked up after the stub is inflated. Missing ones are skipped, and
        // every click goes to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own bounds, so row
        // updates do not force the list view itself to be remeasured.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // Needed when generating a string for sharing what is currently playing.
        if (appNameId == -1)
            appNameId = AppInfo.getAccentColor(this);
        // True when the info dialog was open or a fetch was under way when state was saved; it
        // forces a zero maximum age for the load below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // playFirstTrack starts false on every creation.
        playFirstTrack = false;
        if (!Audio599574_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio599574_track_types,
                            R.array.Audio599574_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. A maximum age of 0 is passed
                // while track info is showing or pending.
                long maxAge = (showingTrackInfo || trackInfoPending) ? 0L :
                        24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved modes and the class name as id.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.key = "Audio599574/playlist_1025188_869760_599574";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio599574_track_files, R.array.Audio599574_track_titles, R.array.Audio599574_track_descriptions, R.array.Audio599574_track_types);
                resourceBuilder.loadMode = LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // On recreation the flags came from the bundle, so only a fresh start derives them
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio599574_track_types,
                        R.array.Audio599574_track_files);
                needRefresh = playlistExpandable;
            }
            // Resumes the spinner if an expansion is still running.
            if (Audio599574_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is kept in displayRotation.
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }
    /**
     * Sets the player bar colours. A primaryColor of -1, which onCreate passes, means take the
     * text colour from the toolbar theme; any other value becomes the active colour. The inactive
     * tint starts equal to the active one and is replaced by AttrResolver's secondary text colour
     * when a toolbar theme exists. Buttons and times use the active colour, while shuffle and
     * repeat start with the inactive tint until their indicators are updated.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int resId = AttrResolver.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = AttrResolver.getTextColor(AttrResolver.obtainTheme(this, resId));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int resId = AttrResolver.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = AttrResolver.getSecondaryTextColor(AttrResolver.obtainTheme(this, resId), activeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }
    /**
     * Creates the two managed dialogs: 2 shows track information, and 3 is the indeterminate
     * progress shown while it is fetched. onPrepareDialog fills in the content each time
     * showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                infoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so saved state no longer
                        // reports the dialog as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
                // request builds it anew. With no task running, cancelling only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    /**
     * Pins share to the toolbar when it is enabled, or removes it. The refresh item is kept only
     * when needRefresh is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOption) {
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
            if (progressPending)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Stops blinking, cancels any info fetch and drops the service reference; the bindings
     * themselves were released in onStop.
     */
    @Override
    protected void onDestroy() {
        blinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Handles toolbar items. Shuffle entries change the mode and then leave handling to the
     * superclass, returning its answer, while repeat entries act only when there is a playlist.
     * Share builds its text from the service's current track when there is one, skipping the
     * no_track placeholder and adding a stream's uri. Otherwise it uses the local current item,
     * and failing that the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The scroll position is saved before the expanded list replaces the current one.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = buildListeningText(playlist.currentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            // Stop from the toolbar does not check which playlist the service holds.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            // Unhandled items return whatever the superclass reports.
            boolean usedSuper = super.onOptionsItemSelected(item);
            if (usedSuper)
                return true;
            else
                return false;
        }
        return handled;
    }
    /**
     * Saves the list position on every pause so updateList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retaining = false;
    }
    /**
     * Fills the dialog about to be shown. For dialog 2, each optional section's heading, divider
     * and text are shown only when its field is non-empty; with infoArtist empty, for example, the
     * artist section is hidden. For dialog 3 it starts the fetch for pendingItem: stream info for
     * live items, otherwise tag info from an asset or from the remote uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && infoView != null) {
                    // Set track title
                    TextView tv = (TextView) infoView.
                            findViewById(R.id.title_text);
                    if (tv != null) {
                        if (infoTitle == null || infoTitle.length() == 0)
                            tv.setText(getString(R.string.track_has_no_title));
                        else
                            tv.setText(infoTitle);
                    }
                    // Hide/show title for artist
                    View heading = infoView.
                            findViewById(R.id.artist_heading);
                    View line = infoView.
                            findViewById(R.id.artist_line);
                    TextView textView = (TextView) infoView.
                            findViewById(R.id.artist_text);
                    if (infoArtist == null || infoArtist.length() == 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Hide/show title for album
                    heading = infoView.
                            findViewById(R.id.album_heading);
                    line = infoView.
                            findViewById(R.id.album_line);
                    textView = (TextView) infoView.
                            findViewById(R.id.album_text);
                    if (infoAlbum == null || infoAlbum.length() == 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Hide/show title for year
                    heading = infoView.
                            findViewById(R.id.year_heading);
                    line = infoView.
                            findViewById(R.id.year_line);
                    textView = (TextView) infoView.
                            findViewById(R.id.year_text);
                    if (infoYear == null || infoYear.length() == 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Hide/show title for Shoutcast
                    heading = infoView.
                            findViewById(R.id.shoutcast_heading);
                    line = infoView.
                            findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.
                            findViewById(R.id.shoutcast_text);
                    if (infoShoutcast == null || infoShoutcast.length() == 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Hide/show title & text for description
                    heading = infoView.
                            findViewById(R.id.description_heading);
                    line = infoView.
                            findViewById(R.id.description_line);
                    textView = (TextView) infoView.
                            findViewById(R.id.description_text);
                    if (infoDescription == null || infoDescription.length() == 0) {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            final ScrollView scrollView =
                                    (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream whose uri differs from lastHtml gets a StreamInfoTask; an
                    // unchanged uri goes straight to showTrackInfo with empty info.
                    if (item.source.isLive()) {
                        String html = item.uri;
                        if (isNewHtml(html)) {
                            pendingItem = item;
                            final StreamInfoTask.Listener streamListener = new StreamTrackListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(streamListener);
                            infoTask = task;
                            task.execute(html);
                        } else
                            showTrackInfo(item, TrackInfo2.empty());
                    } else {
                        pendingItem = item;
                        // Shared by the asset and remote tasks. It clears the task state, removes
                        // the progress dialog and fills the info fields, using the item's title
                        // when the tags lack one and the item's description for the last section.
                        final TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo info) {
                                        infoTask = null;
                                        pendingItem = null;
                                        removeDialog(3);
                                        infoTitle = info != null && info.title != null &&
                                                info.title.length() > 0 ? info.title : item.title;
                                        infoArtist = info != null ? info.artist : "";
                                        infoAlbum = info != null ? info.album : "";
                                        infoYear = info != null ? info.year : "";
                                        infoShoutcast = "";
                                        infoDescription = item.description;
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // Assets live under the playlist's folder when it has one; folder
                                // tracks and uri a.mp3 open tracks/a.mp3.
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                AssetFileDescriptor afd =
                                        getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task =
                                    new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, and the progress dialog is removed
                    // once preparation finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }
    /**
     * Each time the menu is shown, checks the submenu entries that match the saved shuffle and
     * repeat modes. The OFF entry is checked for any repeat mode other than ONE_TRACK and
     * ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * For expandable playlists, returning to the screen reads the manager's status. EXPANDED
     * starts another expansion, and SAVED reloads the file with a one-day maximum age (86,400,000
     * ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status =
                    Audio599574_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * retaining is raised when the activity is kept across a configuration change and cleared in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the dialog, title and menu flags under the keys onCreate reads back. The info dialog's
     * scroll offset is taken from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View v = infoView.findViewById(R.id.scrollview);
            if (v != null) {
                infoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * A null uri is never new; any other uri is new when it differs from lastHtml, so with
     * lastHtml null every stream uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }
    /**
     * Binds the player and cache services and registers the four local receivers, each only if not
     * already done, then refreshes the bar. The bar may show the stopped state until
     * onServiceConnected refreshes it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lorlavio.tflow.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // bindService's return value becomes cacheBound, so onStop unbinds only when the binding
        // was accepted.
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.lorlavio.tflow.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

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
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver
                        (audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorlavio.tflow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver
                        (ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lorlavio.tflow.Audio599574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorlavio.tflow.Audio599574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorlavio.tflow.Audio599574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorlavio.tflow.Audio599574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorlavio.tflow.Audio599574.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver
                        (playlistReceiver, filter);
        }
        refreshPlayerUi();
    }
    /**
     * Reverses onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services and unregisters every receiver. It then drops cached
     * views so the next start finds fresh ones, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio599574_PlaylistManager.isSaving(this))
            savePlaylist();
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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
            broadcastManager.unregisterReceiver
                    (audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver
                    (ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver
                    (playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * A swatch colour of -1 leaves the background as it is. The text colour is passed on
     * regardless, and applyThemeColors treats -1 as a request for the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Reacts to the player service's broadcasts and ignores all of them while the service holds
     * another playlist. State changes drive the buttons, times and blinking, position broadcasts
     * move the seek bar, and now-playing text and error messages go to the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if (!isPlaylistPlaying())
                return;
            if ("com.lorlavio.tflow.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = receivedIntent.getStringExtra(
                        "com.lorlavio.tflow.extra.STATE");
                receivedIntent.getIntExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and clears the title unless the placeholder is
                    // showing.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing triggers a full refresh that reads duration and position and starts
                    // the progress poll.
                    case Playing:
                        refreshPlayerUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Paused makes the current time blink until playback resumes or stops.
                    case Paused:
                        updateControls(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                // Row states depend on the playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.lorlavio.tflow.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = receivedIntent.getIntExtra(
                            "com.lorlavio.tflow.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = receivedIntent.getStringExtra(
                        "com.lorlavio.tflow.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While the player is stopped with a
                // real title showing, the title is blanked instead, as the Stopped branch does.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if ("com.lorlavio.tflow.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorlavio.tflow.broadcast.ERROR".equals(action)) {
                String msg = receivedIntent.getStringExtra(
                        "com.lorlavio.tflow.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    /**
     * Installs playlists delivered by Audio599574_PlaylistManager. LOADED and EXPANDED replace the
     * field, reapply the saved modes, reconcile with the player service, and refresh the list and
     * indicators; LOADED also saves and refreshes the player bar. NOT_LOADED falls back to
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if ("com.lorlavio.tflow.Audio599574.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                // Decided before playlist is replaced, so matches compares the service's list with
                // the old playlist. The new one is handed over only when the service exists and
                // holds either nothing or a list that matched the old one.
                boolean audioServiceAddPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist))
                    audioServiceAddPlaylist = false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio599574_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through savePlaylist.
                    savePlaylist();
                    if (audioServiceAddPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null &&
                            isPlaylistPlaying() &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.lorlavio.tflow.Audio599574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorlavio.tflow.Audio599574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED skips savePlaylist because expandPlaylist asks the manager to save
                // after expanding.
                boolean audioServiceAddPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist))
                    audioServiceAddPlaylist = false;
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio599574_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioServiceAddPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.lorlavio.tflow.Audio599574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorlavio.tflow.Audio599574.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        receivedIntent.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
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
    // Carries the service's current track position over to a newly loaded playlist
    // and hands that playlist to the service.
    private void syncServicePlaylist(Playlist newList) {
        // When the service's list is a different object from playlist, it must match newList, or
        // nothing is handed over. The service's track is then located in newList: its own current
        // index if that slot holds the service's current item, otherwise a search by item and then
        // by uri. For example, if the service plays item X at its index 4 and X is at 7 in
        // newList, newList's cursor moves to 7. Whenever the service has a list, its playback
        // state is copied over before the new list is handed to it.
        if (audioService != null && newList != null) {
            Playlist listInService = audioService.getPlaylist();
            if (listInService != null) {
                Playlist.logState();
                if (!listInService.isSame((Object) playlist)) {
                    if (!listInService.matches(newList))
                        return;
                    int inService = listInService.currentIndex();
                    if (inService == -1 ||
                            !AudioItem.areSame(
                                    listInService.itemAt(inService),
                                    audioService.getCurrentItem())) {
                        AudioItem aCurrentItem = audioService.getCurrentItem();
                        if (aCurrentItem != null) {
                            inService = newList.indexOf(aCurrentItem);
                            if (inService == -1)
                                inService = newList.indexOfUri(aCurrentItem.uri);
                        } else
                            inService = -1;
                    }
                    if (newList.isValidIndex(inService))
                        newList.setCurrentIndex(inService);
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }
    /**
     * Starts a track. It moves the local cursor, checks that the adapter has an item at index,
     * hands the playlist to the service and sends the play action with the index. If the service
     * is not bound yet it binds with the same intent; otherwise the bar is refreshed at once.
     * Without an item or a service nothing is sent.
     */
    private void playTrack(final int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        final AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look up the title view again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }
    //----------------------------------------------------------------------------
    //  Audio playback
    //----------------------------------------------------------------------------
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Receives the player service, refreshes the bar and resumes blinking if playback is
        // paused. An empty service is given this playlist. If the service holds a matching one,
        // its instance is adopted, so activity and service share one object, including cursor and
        // shuffle order. A pending autoplay request is then played, and the indicators are
        // updated.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist listInService = audioService.getPlaylist();
                // An empty or missing service list gets this playlist without starting playback.
                if (listInService == null || listInService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(listInService)) {
                        playlist = listInService;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(listInService);
                        startCacheSync();
                    }
                }
                // Autoplay here does not check the service's state, unlike the check in
                // updateList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else {
                    if (playFirstTrack)
                        playTrack(0);
                    playFirstTrack = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service and gives it its data files before the first sync, which needs
     * the service to check cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService =
                    (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Audio599574_cache.dat");
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    /**
     * True from a successful bindService call until onStop unbinds.
     */
    private boolean cacheBound;
    /**
     * Each run flips the current time's visibility. It starts when playback is paused and stops
     * through stopBlinking.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE :
                        View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Stops the blinker and leaves the time visible. It needs currentTimeView, so before that view
     * has been looked up it does nothing.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Polls the service's position once a second and updates the bar. It reposts only while the
     * service is playing and seekBar is set, so it ends by itself after a pause or onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Saves the current playlist to the same file that load and expand use. The playlist reaches
     * the manager through setCurrentPlaylist before the service starts, because the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorlavio.tflow.Audio599574.PlaylistManager.action.SAVE", null,
                this, Audio599574_PlaylistManager.class);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME",
                "Audio599574_playlist.json");
        Audio599574_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Rebuilds the playlist from the resource arrays through the manager. The manager is seeded
     * with a playlist built with only this screen's key, modes and id, and the four array ids go
     * in the intent. The result is saved after expanding and delivered as PLAYLIST_EXPANDED, and
     * the spinner runs until that broadcast or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorlavio.tflow.Audio599574.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio599574_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio599574/playlist_1025188_869760_599574";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio599574_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio599574_track_files);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio599574_track_titles);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio599574_track_descriptions);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio599574_track_types);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME",
                "Audio599574_playlist.json");
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Shows the refresh item's action view as the spinner when the menu exists; otherwise it marks
     * the spinner as pending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else
            progressPending = true;
    }
    /**
     * Collapses the spinner and drops any pending request for it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }
    /**
     * Returns audio_event.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /** Brings the rows' cache records in line with the files and the player, off the main thread. */
    private void startCacheSync() {
        // Any earlier sync is cancelled. Its loop checks isCancelled between rows, and a cancelled
        // task does not redraw the list.
        if (syncTask != null)
            syncTask.cancel(true);
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Reconciles each playlist row's cache record off the main thread and reports whether any
     * record changed. A tracked row keeps or loses its keep-cached flag depending on cache
     * usability and whether its file exists. Downloaded rows without a file return to NONE, queued
     * rows are queued again when online, and stale PLAYING or STREAMING marks become STOPPED. The
     * current row is marked from the service's state, and without a player service only the file
     * checks run.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio599574 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.cacheService;
                if (cacheService != null) {
                    // Network state is read once per run, before the loop.
                    final boolean cacheUsable = NetworkState.canUseCache();
                    final boolean connected = NetworkState.isConnected();
                    AudioItem current = null;
                    if (activity.audioService != null) {
                        boolean playlistPlaying =
                                activity.playlist.matches(activity.audioService.getPlaylist());
                        // When the service holds another playlist, current is AudioItem.empty()
                        // and playlistPlaying is false.
                        if (playlistPlaying)
                            current = activity.audioService.getCurrentItem();
                        else
                            current = AudioItem.empty();
                        int size = activity.playlist.size();
                        for (int i = 0; i < size && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.itemAt(i);
                            if (item != null) {
                                String fromUri = item.uri;
                                boolean isCurrent = item.matches(current);
                                // Rows the cache does not track skip all record checks.
                                if (cacheService.isTracked(fromUri)) {
                                    CacheItem csi = cacheService.getItem(fromUri);
                                    // A keep-cached item keeps its flag only when the cache can be
                                    // used and its cached file exists; otherwise the flag is dropped.
                                    if (csi.pinned) {
                                        boolean ok = false;
                                        if (cacheUsable) {
                                            if (cacheService != null) {
                                                if (csi != null) {
                                                    if (csi.path != null && csi.path.length() > 0) {
                                                        String path = cacheService.getPath(csi.path);
                                                        File f = new File(path);
                                                        if (f.exists())
                                                            ok = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (!ok) {
                                            cacheService.setItemFlag(fromUri, false);
                                            changed = true;
                                        }
                                    } else if (csi.state == CacheState.DOWNLOADED) {
                                        boolean ok = false;
                                        if (cacheUsable) {
                                            if (cacheService != null) {
                                                if (csi != null) {
                                                    if (csi.path != null && csi.path.length() > 0) {
                                                        String path = cacheService.getPath(csi.path);
                                                        File f = new File(path);
                                                        if (f.exists())
                                                            ok = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (ok)
                                            cacheService.setItemFlag(fromUri, true);
                                        else
                                            cacheService.setItemStatus(fromUri, CacheState.NONE);
                                        changed = true;
                                    }
                                    CacheState state = csi.state;
                                    // Queued rows are passed to queueDownload again only while
                                    // connected, and only when they are downloadable and not live
                                    // streams.
                                    if (connected && state == CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.source.isLive()) {
                                            cacheService.queueDownload(item.uri);
                                        }
                                    } else {
                                        // A row still marked PLAYING or STREAMING becomes STOPPED
                                        // unless it is the service's current item in this
                                        // playlist.
                                        if ((state == CacheState.PLAYING ||
                                                state == CacheState.STREAMING) && (!playlistPlaying || !isCurrent)) {
                                            cacheService.setItemStatus(fromUri, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current row is marked whether or not the cache tracks it:
                                // STREAMING or PLAYING while playing, PAUSED while paused. A
                                // stopped player leaves it unchanged.
                                if (playlistPlaying && isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        CacheState state;
                                        if (activity.audioService.isStreaming())
                                            state = CacheState.STREAMING;
                                        else
                                            state = CacheState.PLAYING;
                                        cacheService.setItemStatus(fromUri, state);
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        cacheService.setItemStatus(fromUri, CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        int size = activity.playlist.size();
                        for (int i = 0; i < size && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.itemAt(i);
                            if (item != null) {
                                String fromUri = item.uri;
                                if (cacheService.isTracked(fromUri)) {
                                    CacheItem csi = cacheService.getItem(fromUri);
                                    if (csi.pinned) {
                                        boolean ok = false;
                                        if (cacheUsable) {
                                            if (cacheService != null) {
                                                if (csi != null) {
                                                    if (csi.path != null && csi.path.length() > 0) {
                                                        String path = cacheService.getPath(csi.path);
                                                        File f = new File(path);
                                                        if (f.exists())
                                                            ok = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (!ok) {
                                            cacheService.setItemFlag(fromUri, false);
                                            changed = true;
                                        }
                                    } else if (csi.state == CacheState.DOWNLOADED) {
                                        boolean ok = false;
                                        if (cacheUsable) {
                                            if (cacheService != null) {
                                                if (csi != null) {
                                                    if (csi.path != null && csi.path.length() > 0) {
                                                        String path = cacheService.getPath(csi.path);
                                                        File f = new File(path);
                                                        if (f.exists())
                                                            ok = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (ok)
                                            cacheService.setItemFlag(fromUri, true);
                                        else
                                            cacheService.setItemStatus(fromUri, CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }
        @Override
        protected void onCancelled() {
        }
        /**
         * The list is redrawn only when a record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object changed) {
            boolean anyChanged = (Boolean) changed;
            if (!isCancelled()) {
                if (anyChanged && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.
                            getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * The sync that is currently running; startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask syncTask;
    private int displayRotation = -1;
    /**
     * Empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * Uses audio_main, which must contain the recycler view, because onCreate uses it without a
     * null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Fills the info fields for a live stream and opens the info dialog. The task state is cleared
     * at once, and the rest is posted to the main thread. Info other than the shared
     * TrackInfo2.empty() instance (compared by reference) adds the stream title after a blank line
     * and builds a status block, one item per line: online or offline, current and unique
     * listeners, peak, maximum and bitrate. Otherwise only the item title is shown, and the tag
     * fields are blanked in both cases.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine =
                                System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0)
                            infoTitle = item.title + newLine +
                                    newLine + info.getStreamTitle();
                        else
                            infoTitle = item.title;
                        shoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        infoTitle = item.title;
                        shoutcast = "";
                    }
                    infoShoutcast = shoutcast;
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
}
