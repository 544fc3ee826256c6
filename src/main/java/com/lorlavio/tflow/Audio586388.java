/*
 * Runs an audio player screen. It obtains a playlist, shows it in a list, and drives a bound
 * playback service and a bound cache service through intents and direct calls. Loading and
 * expanding the playlist happen in a separate manager service, which reports back by local
 * broadcast; the receivers swap in the new playlist, reconcile it with the copy the playback
 * service holds, and redraw the list. onStart binds both services and registers four receivers,
 * and onStop saves the playlist, unbinds the services and unregisters the receivers, so service
 * calls only take effect between the two. Shuffle and repeat modes persist in shared preferences
 * and are mirrored into both playlist copies.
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
import android.support.v7.app.AlertDialog;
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

public class Audio586388
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener
{

    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();

    /**
     * Runtime permission request codes, one per ringtone type. The same value is parked in
     * pendingRequestCode while dialogs are open, and checkStoragePermission and
     * onRequestPermissionsResult each map it back to a RINGTONE_TYPE constant.
     */
    protected static final int REQUEST_RINGTONE_PERMISSIONS = 1;
    protected static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    protected static final int REQUEST_ALARM_PERMISSIONS = 3;
    /**
     * Request code for the system write-settings page; onActivityResult matches on it to resume
     * the pending ringtone request.
     */
    protected static final int REQUEST_MODIFY_SETTINGS = 50;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no-track string to decide whether a title may be replaced.
     */
    private String statusText;
    private int swatchColor;
    /**
     * -1 until onCreate fills it from the accent color lookup; the share paths pass it to the
     * app-name lookup.
     */
    int themeIndex = -1;
    /**
     * A ringtone request held across the asynchronous permission prompts and the settings page.
     * Both fields are -1 when nothing is pending, and every cancel, denial, completion or final
     * result resets them together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
     * showDialog and removeDialog refer to them.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * getRingtoneTypeName switches on the literal values 1, 2 and 4, so a change here needs the
     * same change there.
     */
    private static int RINGTONE_TYPE_RINGTONE = 1;
    private static int RINGTONE_TYPE_NOTIFICATION = 2;
    private static int RINGTONE_TYPE_ALARM = 4;

    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the text on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * applyColorTheme overwrites both values. activeColor tints the enabled controls and the on
     * state of shuffle and repeat, and inactiveColor tints their off state.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The activity's playlist. After the service connects with a matching playlist, this field
     * holds the service's own instance.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resources need expansion through the playlist manager. The playlist then
     * arrives by broadcast instead of being built from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service are ready starts track 0.
     * Both autoplay paths clear it after one use.
     */
    private boolean autoPlayPending;

    /**
     * The inflated body of the info dialog. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the info dialog. It is saved with the instance state
     * and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The dialog's text fields are filled by applyTrackInfo or restored from saved state, and read
     * by onPrepareDialog; an empty or null value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only while a fetch is pending, and
     * onSaveInstanceState stores it so the fetch can resume after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. Cancelling the progress dialog or onDestroy cancels it; the fetch
     * callback checks its status.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The tag of the last failed stream-info fetch, written on the main thread by a posted
     * runnable. hasNewHtml refuses a URI equal to it, so that stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open. Its OK button and cancel clear it, and it is saved so
     * the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needsRefreshAction;
    /**
     * Null until onCreateOptionsMenu captures the refresh item, and null whenever the menu has no
     * refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Means "start the spinner once refreshItem exists". startRefreshAnimation sets it when the
     * menu is not built yet, and onCreateOptionsMenu replays it.
     */
    private boolean refreshInProgress;

    /**
     * serviceBinding is true from bindService until the connection arrives, so onStart cannot bind
     * twice in that window. onStop unbinds if either flag is set.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService, so onStop only unbinds a binding that was actually
     * made.
     */
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The single cache sync in flight. startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * All five flags start true. They gate the context menu entries, the handling of those
     * entries, and the share action in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi loader;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;
    /**
     * Which visibility the next blink tick applies; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. Fetch callbacks go through it
     * before touching dialogs or toasts.
     */
    private final Handler handler = new Handler();

    /**
     * The screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /** Retained until AudioService can service the intent */
    private int autoPlayTrack = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance during a configuration change and reset
     * to false in onPause.
     */
    private boolean retainedConfig;
    
    /**
     * Each tick flips the current-time label between visible and invisible, which makes the
     * position flash while paused. stopBlinking stops the ticks and forces the label visible
     * again.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // The label is looked up lazily by setCurrentTime, so a tick can come before any
            // lookup.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds share text for an item: the title, then the non-empty fields among album, artist and
     * year in brackets, comma-separated in that order, then for streams a space and the URI.
     * Example: title T, artist A, year Y and no album gives "T (A, Y)". Without a title the URI is
     * used alone. The result is wrapped in the listening_to string, or is empty when no text was
     * found.
     */
    private String formatNowPlaying(final AudioItem nowPlayingItem)
    {
        String songName = "";
        if (nowPlayingItem != null)
        {
            String songNumber = nowPlayingItem.title;
            if (songNumber != null && songNumber.length() > 0)
            {
                String album = nowPlayingItem.album;
                String artist = nowPlayingItem.artist;
                String year = nowPlayingItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Album comes first when present, then artist, then year. Each field after the
                // first gets a ", " prefix, and the brackets are added only if at least one field
                // exists.
                if (hasAlbum || hasArtist || hasYear)
                {
                    songNumber = songNumber + " (";
                    if (hasAlbum)
                    {
                        songNumber = songNumber + album;
                        if (hasArtist)
                            songNumber = songNumber + ", " + artist;
                        if (hasYear)
                            songNumber = songNumber + ", " + year;
                    }
                    else if (hasArtist)
                    {
                        songNumber = songNumber + artist;
                        if (hasYear)
                            songNumber = songNumber + ", " + year;
                    }
                    else if (hasYear)
                        songNumber = songNumber + year;
                    songNumber = songNumber + ")";
                }

                // The space separates the title part from the stream URI that is appended next.
                if (nowPlayingItem.isStream() && songNumber.length() > 0)
                    songNumber += " ";

                if (nowPlayingItem.isStream())
                    songNumber += nowPlayingItem.uri;

                songName = songNumber;
            }
            else
            {
                // Without a title, the URI stands in, for local items too. With neither, the
                // result is empty.
                if (nowPlayingItem.uri != null && nowPlayingItem.uri.length() > 0)
                    songName = nowPlayingItem.uri;
            }
        }
        // Returns empty instead of a formatted string, so callers can test for length 0 and fall
        // back to the app name.
        return songName.length() > 0 ? getString(R.string.listening_to, songName) : "";
    }

    /**
     * Second step of the ringtone chain, after the write-settings check. If write-external-storage
     * is already granted, it calls startRingtoneService at once with the type chosen by
     * requestCode. Otherwise it asks the system, showing a rationale dialog first when the
     * platform asks for one. The answer then arrives in onRequestPermissionsResult, which uses the
     * stored track index.
     */
    private void checkStoragePermission(final int requestCode, final int trackIndex)
    {
        // Stored before any branch, because the dialog listener and onRequestPermissionsResult run
        // later and need the request back.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored code because this runs only after the user
                                // answers the rationale dialog.
                                ActivityCompat.requestPermissions(Audio586388.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // The negative button drops the request, so a later result finds
                            // nothing pending.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    // Back or a touch outside the dialog is treated as declining.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // The permission is already held, so the request runs immediately; an unknown code
            // does nothing.
            switch (requestCode)
            {
                case REQUEST_RINGTONE_PERMISSIONS:
                    startRingtoneService(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_PERMISSIONS:
                    startRingtoneService(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_PERMISSIONS:
                    startRingtoneService(trackIndex, RINGTONE_TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared here because no system callback will follow this path.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file and passes maxAgeMillis
     * along as the allowed age. The result comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Report success or error through broadcast
        final Intent intent = new Intent(
                "com.lorlavio.tflow.Audio586388.PlaylistManager.action.LOAD",
                null, this, Audio586388_PlaylistManager.class);

        // The same file name is used by savePlaylist, expandPlaylist and the load intent in the
        // context menu, so they all read and write one file.
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586388_playlist.json");
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so writing counts as allowed.
     * From API 23 on, the system reports the per-app toggle.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * First step of the ringtone chain on API 23 and later. After the user confirms, it opens the
     * system write-settings page for this package. onActivityResult then checks the toggle again
     * and continues with checkStoragePermission using the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app instead of the
                        // general list.
                        intent.setData(Uri.parse("package:com.lorlavio.tflow"));
                        startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Reconciles a freshly loaded playlist with the service's copy. If the service holds a
     * different playlist that matches the new one by content, the new playlist takes over the
     * service's current track and playback state. If the service's playlist does not match, the
     * method returns without handing anything over. Otherwise the service receives the new
     * playlist. Callers have already stored the new playlist in the field.
     */
    private void adoptPlaylist(Playlist playlist)
    {
        // If we already have a playlist, attempt to adopt the current track
        // and the playback state
        if (audioService != null && playlist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.logState();
                // Compared with the field, which callers have already set to the new playlist.
                // When the service holds that very object, the index and state need no transfer.
                boolean sameInstance = svcPlaylist.isSame(this.playlist);
                if (!sameInstance)
                {
                    // If the service plays an unrelated playlist, control leaves before
                    // setPlaylist, so that playback is not disturbed.
                    if (svcPlaylist.matches(playlist))
                    {
                        int oldIndex = svcPlaylist.currentIndex();
                        int newIndex = -1;
                        // The service's index is trusted only if the item there is still the one
                        // playing; otherwise the playing item is looked up in the new list, first
                        // as an item and then by its URI.
                        if (oldIndex != -1 &&
                                AudioItem.areSame(svcPlaylist.itemAt(oldIndex), audioService.getCurrentItem()))
                        {
                            newIndex = oldIndex;
                        }
                        else
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null)
                            {
                                // The new list may be ordered differently, so the item is searched
                                // for instead of reusing the old position.
                                newIndex = playlist.indexOf(currentItem);
                                if (newIndex == -1)
                                    newIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }

                        // -1 or an out-of-range index leaves the new playlist's index as it was
                        // loaded.
                        if (playlist.isValidIndex(newIndex))
                            playlist.setCurrentIndex(newIndex);
                    }
                    else
                        return;
                }
                // Copies the playing or paused state so the list rows show it for the adopted
                // playlist.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            // startIndex is reset to 0 at every hand-over in this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the control colors. With -1 the active color comes from the toolbar theme's text color,
     * and without a toolbar theme the previous activeColor stays. Any other argument is used as
     * the color itself. The inactive color is the theme's secondary text color, defaulting to the
     * active color. The shuffle and repeat indicators get the inactive color here, and their mode
     * tint comes later from the update methods.
     */
    private void applyColorTheme(int swatch)
    {
        if (swatch == -1)
        {
            int toolbar_theme = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0)
            {
                swatch = AttrResolver.getTextColor(AttrResolver.obtainTheme(this, toolbar_theme));
                activeColor = swatch;
            }
        }
        else
            activeColor = swatch;

        // Default the inactive color to active color
        inactiveColor = activeColor;

        // If there is a toolbar theme, we should look there for the inactive color
        int toolbar_theme = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);
        // Looked up again because the branch above only ran when the argument was -1.
        if (toolbar_theme != 0)
        {
            inactiveColor = AttrResolver.getSecondaryTextColor(AttrResolver.obtainTheme(this, toolbar_theme), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as a phone.
     * The ringtone menu entry and the ringtone type both depend on this check.
     */
    private boolean isPhoneAvailable()
    {
        boolean phoneOn = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null)
        {
            int phoneType = telMgr.getPhoneType();
            switch (phoneType)
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    phoneOn = false;
                    break;

                default:
                    break;
            }
        }
        return phoneOn;
    }

    /**
     * Last step of the ringtone chain, reached after both permissions. It requires mounted
     * external storage, a playlist and a valid item. It refuses live streams, and refuses the
     * ringtone type on devices without a phone. Then it sends the item, the playlist folder and
     * the type to SetRingtoneService. Each failure shows a long toast instead of sending anything.
     */
    private void startRingtoneService(final int trackIndex, final int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        // Nothing else is checked while external storage is not mounted; the toast names the
        // chosen ringtone type.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item;
                // The index was recorded before the asynchronous dialogs, so the playlist may have
                // been replaced in between; an index that is no longer valid yields the
                // could-not-get-item error.
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.itemAt(trackIndex);
                else
                    item = null;

                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The phone check applies to the ringtone type only; notification and alarm
                    // sounds are allowed on phoneless devices.
                    if (!isPhoneAvailable() && ringtoneType == RINGTONE_TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorlavio.tflow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * True only when the cache service is bound, the id is non-empty and the path the service
     * gives for it exists on disk. The sync task calls this from its worker thread while onStop
     * may null the field, so the field is read once into a local.
     */
    private boolean isCachedFile(String id)
    {
        boolean isCached = false;
        final AudioCacheService service = cacheService;
        if (service != null)
        {
            isCached = id != null && id.length() > 0 &&
                    new File(service.getPath(id)).exists();
        }

        return isCached;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to decide
     * between fetching stream info and skipping the fetch.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fetch callbacks call this, so all dialog work is posted to the main-thread handler. The task
     * and item are cleared first, so a saved state no longer restarts the fetch. The posted
     * runnable swaps the progress dialog for the info dialog with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. For a stream with info, the stream title goes under the item title
     * after a blank line. The status text gets online or offline, current and unique listeners,
     * peak listeners, maximum listeners and bitrate, one per line with no trailing separator.
     * Artist, album and year are always cleared, so onPrepareDialog hides those rows.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackInfo2 info)
    {
        String shoutcast = "";
        String title;

        String eol = System.getProperty("line.separator");

        // Compared by reference with empty(), so only that exact object counts as having no info;
        // anything else is formatted.
        if (info != null && info != TrackInfo2.empty())
        {
            if (info.getStreamTitle().length() > 0)
                title = audioItem.title + eol + eol + info.getStreamTitle();
            else
                title = audioItem.title;

            // Any non-zero online value counts as online.
            shoutcast = getString(info.online != 0?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + eol;

            shoutcast += getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + eol;

            shoutcast += getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + eol;

            shoutcast += getString(R.string.metadata_max_listeners,
                    info.maxListeners) + eol;

            shoutcast += getString(R.string.metadata_bitrate,
                    info.bitrate);
        }
        else
        {
            title = audioItem.title;
        }

        trackInfoTitle = title;

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * SHUFFLE tints the current image with the active color without changing it. SEQUENTIAL and
     * any other mode reset the shuffle image and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, updates the
     * icon, stores the mode, and shows message when one is given. Turning shuffle on reshuffles
     * the activity's playlist. The service copy is reshuffled only if its order then differs from
     * ours, or if the activity has no playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;

            // Switching to SEQUENTIAL does not reorder anything here; it only changes the mode
            // field.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist svcPlaylist = null;
        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();

        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Compared after our shuffle. When the service copy already has our order, it is
                // not shuffled a second time.
                boolean fNewTrack = playlist != null ? !svcPlaylist.isSameOrder(playlist) : true;
                if (fNewTrack)
                    svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name, which getShuffleMode parses back with valueOf; commit
                // writes synchronously before the toast.
                editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        // If a message is specified (we are toggling), show it
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the single-track icon
     * in the active color, and ALL_TRACKS shows the plain icon in the active color. Any other
     * value is treated like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(AttrResolver.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service through its setter and on our playlist directly, then updates
     * the icon and the stored preference and shows the optional toast. Either object may be
     * missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service receives the mode even when it plays another playlist.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // If a message is specified (we are toggling), show it
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument:
     * BUTTON_POSITIVE versus anything else.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; otherwise the one Toast gets new text and is shown
     * again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text; setText supplies the message each time.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the type values 1, 2 and 4 to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of the RINGTONE_TYPE constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resource;
        switch (ringtoneType)
        {
            case 1:
                resource = R.string.ringtone;
                break;

            case 2:
                resource = R.string.notification_sound;
                break;

            case 4:
                resource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resource);
    }

    /**
     * Stores the text in statusText even when the view is missing, so refreshPlayerUi and the
     * receivers can compare against it. The view is looked up lazily because onStop and playTrack
     * drop the cached reference.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A new
     * playlist with the fixed key, the stored modes and this class name as id is registered as the
     * manager's current playlist. The manager then gets the resource ids and is told to save after
     * expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast stops it.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent(
                "com.lorlavio.tflow.Audio586388.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio586388_PlaylistManager.class);

        // The builder gets no resources here, unlike onCreate; the resource array ids travel in
        // the intent instead.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio586388/playlist_1025188_869760_586388";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        // Registered before the request is sent, and read back through getCurrentPlaylist when the
        // result broadcast arrives.
        Audio586388_PlaylistManager.setCurrentPlaylist(playlist);

        // The four parallel arrays give file, title, description and type for each track; the same
        // four feed the builder in onCreate.
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586388_track_files);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586388_track_titles);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586388_track_descriptions);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586388_track_types);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586388_playlist.json");
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Report success or error through broadcast
        startService(intent);
        // If the menu is not built yet, the spinner request is parked and started in
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. It creates the adapter on first use or swaps in the playlist,
     * starts a cache sync, and restores the scroll saved by savePlaylistPosition. Then it serves a
     * pending autoplay: an explicit autoPlayTrack wins over autoPlayPending. Playback starts only
     * if the service is stopped, or paused on a different playlist. Both flags are cleared whether
     * or not playback started.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once and reused; later calls only swap the playlist so the list
        // keeps its state.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio586388));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        startCacheSync();

        // getPreferences is private to this activity class and separate from the file that stores
        // the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a bound service nothing plays here; onServiceConnected serves autoplay when the
        // service arrives.
        if (playlist != null && audioService != null)
        {
            // Play the specified track only if we have a playlist
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // A track of this playlist that is already playing or paused is not restarted.
                // Example: paused on this playlist, samePlaylist is true, so the call is skipped.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);

                // Cleared even when nothing was played, so autoplay fires at most once per launch.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else
            {
                // If autoplay is pending, start from the first track unless
                // this playlist is already playing.
                if (autoPlayPending)
                {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {
                        int trackIndex = 0;
                        playTrack(trackIndex);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * One preferences file holds the shuffle and repeat modes; its name does not include this
     * screen's id.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.lorlavio.tflow.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL when none is stored. The playlist and
     * service fallbacks below run only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleMode = prefs.getString(
                    PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a constant name.
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default and PREF_REPEAT_MODE as the key;
     * valueOf throws on an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleMode = prefs.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(shuffleMode);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, or 0 when no row
     * is fully visible. It also stores the playlist's playback state name and current index.
     * refreshPlaylistAdapter reads listIndex back to restore the scroll.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back for an empty list or when only partial rows show; 0 keeps the
            // later scrollToPosition valid.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The enum name is stored, so a rename of the constant changes what is
                        // saved.
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.currentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches ours by Playlist.matches, whatever the playback
     * state. The play/pause buttons, the player display and the service broadcasts are all gated
     * on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null)
            return playlist.matches(audioService.getPlaylist());
        else
            return false;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists the
     * request is parked in refreshInProgress, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation()
    {
        // Start the animation if we already obtained the menu item
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else
        {
            // Otherwise, this variable will be used to start the animation
            // when onCreateOptionsMenu() is called
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if it exists and always clears the parked request, so a later menu
     * build does not start the spinner.
     */
    private void stopRefreshAnimation()
    {
        // Stop the animation if we already obtained the menu item
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        // Stop the animation that may be pending
        refreshInProgress = false;
    }

    /**
     * Registers the current playlist with the manager and asks it to write the file that
     * loadPlaylist reads. It runs after every successful load and from onStop unless a save is
     * already running.
     */
    private void savePlaylist()
    {
        // Report success or error through broadcast
        final Intent intent = new Intent(
                "com.lorlavio.tflow.Audio586388.PlaylistManager.action.SAVE", null,
                this, Audio586388_PlaylistManager.class);
        intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586388_playlist.json");
        // Set before startService, the same order expandPlaylist uses.
        Audio586388_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /** Brings the rows' cache records in line with the files and the player, off the main thread. */
    private void startCacheSync()
    {
        // Cancelled with interruption so only one sync works at a time. A new task object is
        // needed each time because an AsyncTask runs only once.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields from its worker thread through this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Handles the transport controls. Play hands our playlist to the service and starts its play
     * action at our current index. Prev and next move the service when it plays our playlist;
     * otherwise they only move our playlist's index and redraw the list. Shuffle toggles between
     * its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // The service always takes our playlist on play, even if it was playing
                        // another one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        final Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

                        // 0 without a playlist; a playlist with no current track gives -1, which
                        // is sent as is.
                        int trackIndex = 0;
                        if (playlist != null)
                            trackIndex = playlist.currentIndex();

                        intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        final Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        final Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // Prev and next reach the service only when it is on our playlist; otherwise
                    // only our own index moves, and nothing plays.
                    if (isPlayingThisPlaylist())
                    {
                        final Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // With no service on this playlist, the highlighted row moves instead
                            // of the sound.
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        final Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // MANUAL marks the step as user-initiated.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode playlistMode = getShuffleMode();
                    // The mode is read from preferences, so the toggle starts from the stored
                    // state, not from the playlist object.
                    if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap moves one step through the cycle, and the toast names the new mode.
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
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Each context menu item carries the row position as its item id and the action as its group
     * id, as onCreateTrackMenu adds them. Groups 1 to 3 start the ringtone chain, 4 shares, and 6
     * opens track info. 11 downloads and then plays, 12 queues a download, 13 cancels it, and 14
     * and 15 play. 16 pauses and 17 stops the current track of the playing playlist. 18 resets
     * saved progress and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        // -1 means the item carries no row, so the base class handles it.
        if (position != -1)
        {
            final int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        // Write-settings is checked first; only with it granted does the storage
                        // check run. Otherwise the settings page is opened and onActivityResult
                        // resumes the chain.
                        if (canWriteSettings())
                            checkStoragePermission(REQUEST_RINGTONE_PERMISSIONS, position);
                        else
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, position);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            checkStoragePermission(REQUEST_NOTIFICATION_PERMISSIONS, position);
                        else
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS, position);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            checkStoragePermission(REQUEST_ALARM_PERMISSIONS, position);
                        else
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS, position);
                    }
                    break;

                case 4:
                    if (shareMenuEnabled)
                    {
                        int errorResource = 0;
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null)
                            {
                                String nowPlayingText = formatNowPlaying(audioItem);
                                // Falls back to the app name when the item yields no text, for
                                // example an item with neither a title nor a URI.
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                                errorResource = R.string.error_could_not_get_selected_item;
                        }
                        else
                            errorResource = R.string.error_no_playlist;

                        if (intent != null)
                            startActivity(intent);
                        else
                            Toast.makeText(this, errorResource, Toast.LENGTH_LONG).show();
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null)
                        {
                            audioItem.source.isLive();
                            // Stored before showDialog, because onPrepareDialog for the progress
                            // dialog reads it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            // Distinct request codes keep this PendingIntent and the load
                            // PendingIntent from being merged with each other or with earlier
                            // ones; intents that differ only in extras would otherwise match.
                            final int actionId = IdGenerator.next();
                            // The play intent targets the playlist as it is now, by id, together
                            // with the manager's action prefix.
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent intent = new Intent("com.lorlavio.tflow.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", position);
                            intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio586388_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.lorlavio.tflow.extra.TITLE", title);
                            // The play intent carries a PendingIntent that starts the manager's
                            // load of the saved playlist file.
                            final Intent loadIntent = Audio586388_PlaylistManager.createLoadIntent(this,
                                    "Audio586388_playlist.json");
                            intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Handed to the cache side, which fires it to start playback of this
                            // position.
                            PendingIntent pendingIntent = PendingIntent.getService(this, actionId, intent, 0);
                            if (pendingIntent != null)
                            {
                                // With the cache service bound it is called directly. Otherwise a
                                // DOWNLOAD intent with autoplay on carries the same PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // The same DOWNLOAD action as group 12, but with autoplay on
                                    // and the PendingIntent to fire.
                                    final Intent serviceIntent = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
                                                                        null,
                                                                        getApplicationContext(),
                                                                        AudioCacheService.class);
                                    serviceIntent.putExtra("com.lorlavio.tflow.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            // Queued without autoplay. Without a bound service the DOWNLOAD intent
                            // carries autoplay false.
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                final Intent serviceIntent = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
                                                                    null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class);
                                serviceIntent.putExtra("com.lorlavio.tflow.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    // fall-through
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()))
                    {
                        // Acts only when the selected row is the playing one; the entry does
                        // nothing for other rows.
                        boolean fCurrentTrack = playlist.isCurrentIndex(position);
                        if (fCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null,
                                                             this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case 17:
                {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()))
                    {
                        boolean fCurrentTrack = playlist.isCurrentIndex(position);
                        if (fCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null,
                                                             this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case 18:
                {
                    boolean fProgressChanged = false;

                    if (audioService != null && playlist != null)
                    {
                        // For the playing row the player seeks to 0 and its cache record is reset.
                        // For any other row only the cache record, keyed by getKey, is reset.
                        // Without the cache service, other rows stay unchanged and the list is not
                        // redrawn.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress2(playlist.getKey(position), 0);
                            fProgressChanged = true;
                        }
                        else if (cacheService != null)
                        {
                           cacheService.setProgress2(playlist.getKey(position), 0);
                           fProgressChanged = true;
                        }

                        // Redrawn only when something was reset, so the row's progress display
                        // updates.
                        if (fProgressChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null)
                        {
                            // Deletion goes through the bound service, or as a DELETE intent when
                            // the service is not bound.
                            if (cacheService != null)
                            {
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                final Intent intent = new Intent("com.lorlavio.tflow.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class, so its own context items still work.
                    return super.onContextItemSelected(item);
            }
        }
        else
            return super.onContextItemSelected(item);

        return true;
    }

    /**
     * Builds the controls and the list, restores the saved dialog and menu state, and reads
     * AutoPlayTrack from the launch intent. Then it gets a playlist one of three ways. If the
     * manager is already loading, the screen waits for its broadcast. If the track resources need
     * expansion, it asks the manager to load the saved file. Otherwise it builds the playlist from
     * resources at once. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586388_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own root.
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            // Hides the stub if inflation returned no view.
            if (stubView == null)
                stub.setVisibility(View.GONE);
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = AppInfo.getAccentColor(this);

        // The keys must match those written in onSaveInstanceState exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If service was gathering track info when the configuration change, resume that now
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service reconnects, so it does not flash the
            // placeholder.
            if (statusText != null)
                setTrackTitle(statusText);

            // Replayed by onCreateOptionsMenu, so a spinner running before recreation resumes.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the intent names no track. A stored index waits for the service, because
            // playback needs the bound service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expansion from an earlier instance is still running, so no new request is sent
        // and the result arrives by broadcast.
        if (Audio586388_PlaylistManager.isLoading(this))
        {
            // Only a fresh start computes expandability here; after recreation the restored flags
            // stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio586388_track_types,
                        R.array.Audio586388_track_files);
                needsRefreshAction = playlistExpandable;
            }

            // The spinner resumes only if the running job is an expansion.
            if (Audio586388_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio586388_track_types,
                    R.array.Audio586388_track_files);
            if (playlistExpandable)
            {
                needsRefreshAction = true;

                // Accept a playlist saved within the last 24 hours, unless track info
                // is shown or being fetched; then load it regardless of age.
                long maxAge = !showingTrackInfo && trackInfoItem == null ? 86400000L : 0L;

                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable path: the whole playlist comes straight from the four resource
                // arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio586388/playlist_1025188_869760_586388";
                builder = builder.fromResources(this,
                        R.array.Audio586388_track_files,
                        R.array.Audio586388_track_titles,
                        R.array.Audio586388_track_descriptions,
                        R.array.Audio586388_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                // audioService is not set yet on a first launch, so only the list is shown here;
                // autoplay waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }

        // The hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // The initial colors come from the theme; onToolbarSwatchReady applies them again later.
        applyColorTheme(-1);
    }

    /**
     * Each dialog is built once; onPrepareDialog fills its content every time it is shown. The
     * info view is kept in trackInfoView, so that method and onSaveInstanceState can reach its
     * fields and scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DLG_TRACK_INFO:
                // Inflated without a parent; the dialog's setView attaches it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialogInterface, final int i)
                            {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // restoring an open dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DLG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog abandons the fetch: the task is cancelled
                        // and the item cleared, so saved state no longer restarts it. With no task
                        // recorded the dialog just closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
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
     * Keeps the share action only when it is enabled, and the refresh item only when the playlist
     * can be expanded. Capturing the refresh item lets a parked spinner request start now. The
     * result of the base class call with false is returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItem item = shareItem;
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Without expansion there is nothing to refresh, so the item is removed and refreshItem
        // stays null for the spinner methods.
        if (needsRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class call gets the already-inflated menu.
        boolean fSupported = super.onCreateOptionsMenu(menuInflater, menu, false);

        return fSupported;
    }

    /**
     * When the base class signals a delayed load, the content ad is loaded into the same layout
     * used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Stops the blink ticks so none outlive the activity, cancels a pending info fetch and drops
     * the service reference; the service is unbound in onStop.
     */
    @Override
    protected void onDestroy()
    {
        blinker.stop();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and expands the playlist from resources again. Share
     * prefers the service's title when it has a track, adds the stream URI for streams, then falls
     * back to the current playlist item and finally to the app name. Items not marked handled are
     * passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The position is saved first so the list returns to it once the expanded playlist
                // is shown.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // This item always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // handled stays false, so the base class result is returned after the mode
                // changes.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items act only with a playlist; without one the base class receives the
                // item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String songName = audioService.getTrackTitle();
                    // A title equal to the no-track placeholder is not shared.
                    if (songName != null && songName.length() > 0 &&
                            !songName.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, songName);

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isStream())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";

                        nowPlayingText += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // -1 means no current track, so the text stays empty and the app name is used.
                    int trackIndex = playlist.currentIndex();
                    if (trackIndex != -1)
                    {
                        AudioItem nowPlayingItem = playlist.currentItem();
                        nowPlayingText = formatNowPlaying(nowPlayingItem);
                    }
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items go to the base class.
        if (!handled)
            return super.onOptionsItemSelected(item) ? true : false;
        else
            return true;
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground, and resets
     * retainedConfig, which onRetainCustomNonConfigurationInstance sets during a configuration
     * change.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistPosition();

        retainedConfig = false;
    }

    /**
     * For the info dialog, each optional field's heading, divider and text show only when the
     * field is non-empty, and the description scroll is restored after layout. For the progress
     * dialog, this starts the fetch. Live items use a stream-info task unless their URI is the
     * last bad one, assets are opened from the app's assets, and other items are read remotely.
     * Results reach showTrackInfo, which replaces the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO)
        {
            // Filled only while the dialog is meant to be open and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the no-title text instead of a blank.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                final View songHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View songLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView songText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (songHeading != null)
                        songHeading.setVisibility(View.VISIBLE);
                    if (songLine != null)
                        songLine.setVisibility(View.VISIBLE);
                    if (songText != null)
                    {
                        songText.setText(trackInfoArtist);
                        songText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (songHeading != null)
                        songHeading.setVisibility(View.GONE);
                    if (songLine != null)
                        songLine.setVisibility(View.GONE);
                    if (songText != null)
                        songText.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text is laid out; an earlier
                            // scroll would be limited to the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DLG_GETTING_TRACK_INFO)
        {
            // Read into a local because callbacks and the cancel listener can clear the field.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null)
            {
                // Live streams go to the stream-info task, and everything else goes to the tag
                // readers below.
                if (audioItem.source.isLive())
                {
                    // A URI equal to the last bad one is not fetched again; the runnable below
                    // receives the item instead.
                    if (hasNewHtml(audioItem.uri))
                    {
                        trackInfoItem = audioItem;

                        final StreamInfoTask.Listener trackInfoCallback = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(TrackInfo2 trackInfo) {
                                onComplete(trackInfo);
                            }
                            @Override
                            public void onError(String uri, int errorCode) {
                                // The empty status follows; onComplete reports the failure.
                            }
                            public void onComplete(TrackInfo2 trackInfo) {
                                final TrackInfoTask task = trackInfoTask;
                                // A task with status SUCCESS shows the info. Any other status
                                // reports the task's error message, or the generic one, and an
                                // ERROR status with an item still pending records task.htmlTag in
                                // lastBadHtml, so hasNewHtml refuses that URI next time.
                                if (task != null && task.status == TrackInfoTask.TrackInfoStatus.SUCCESS)
                                    noMethod(trackInfo);
                                else
                                {
                                    trackInfoTask = null;
                                    int errorResId = R.string.unable_to_retrieve_track_info;
                                    if (task != null && task.error != null)
                                        errorResId = task.error.getMessageResId();

                                    String errorMessage = getString(errorResId);
                                    // The generic heading comes first, and the specific reason
                                    // follows on a new line.
                                    final String formattedMessage = getString(R.string.unable_to_retrieve_track_info) +
                                            "\n" + errorMessage;
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                removeDialog(DLG_GETTING_TRACK_INFO);

                                                showToast(formattedMessage);
                                                trackInfoTask = null;

                                                // The tag is recorded only for an ERROR status, and
                                                // only while the request has not been cancelled or
                                                // finished.
                                                if (task != null &&
                                                        task.status == TrackInfoTask.TrackInfoStatus.ERROR &&
                                                        trackInfoItem != null)
                                                {
                                                    String htmlTag = task.htmlTag;
                                                    if (htmlTag != null)
                                                    {
                                                        lastBadHtml = htmlTag;
                                                    }
                                                }
                                                // Cleared last, so saved state no longer restarts
                                                // the fetch.
                                                trackInfoItem = null;
                                            }
                                        });
                                    }
                                }
                            }
                            public void noMethod(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        handler.post(new Audio586388ShowInfoRunnable(this, audioItem));
                    }
                }
                else
                {
                    // Set again so the pending fetch survives recreation.
                    trackInfoItem = audioItem;

                    // The tags reach the info dialog through the listener.
                    final TrackInfoListener trackInfoCallback = new Audio586388TrackInfoListener(this, audioItem);

                    // Asset items are opened through the asset manager; other non-live items are
                    // read from their URI by a remote task.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            // The asset path is the playlist folder, when one is set, joined to
                            // the item URI with a slash. Example: folder F and URI a.mp3 open
                            // F/a.mp3.
                            String filebarename = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                filebarename = folder + "/" + filebarename;

                            // openFd throws IOException for a missing asset; the catch below
                            // handles it.
                            AssetFileDescriptor afd = getAssets().openFd(filebarename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // Clears the pending state and posts the error runnable, so the
                            // progress dialog is not left waiting.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio586388ErrorRunnable(this));
                            }
                        }
                    }
                    else
                    {
                        // Reads the tags from the item's URI on a background task.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch; the progress dialog is removed
                // and the not-available message is shown.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                            showToast(getString(R.string.unable_to_retrieve_track_info) + "\n" +
                                    getString(R.string.track_info_is_not_available));
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Only SEQUENTIAL maps to "off"; any other mode checks "on".
                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues the ringtone chain after the storage prompt, using the track index stored before
     * the prompt. An empty result array means the request was cancelled and counts as denial. The
     * pending state is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSIONS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);

                break;

            case REQUEST_NOTIFICATION_PERMISSIONS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);

                break;

            case REQUEST_ALARM_PERMISSIONS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingTrackIndex, RINGTONE_TYPE_ALARM);

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Also runs for codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen returns from being stopped, an expandable playlist is refreshed according to
     * the manager's recorded status: EXPANDED expands again, and SAVED reloads the file with the
     * 24-hour limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            // Other statuses, such as a load still running, start nothing here.
            PlaylistStatus playlistStatus = Audio586388_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores, and the keys must match exactly. The dialog scroll is
     * captured only while the dialog is showing; otherwise no scroll is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Remember a track info request that is still in progress
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Read from the live view so the restored dialog opens where the user left it.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // Stored so a spinner parked or running now resumes after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service and the cache service and registers four local receivers, each
     * only if not already done, then draws the player. The playback connection arrives later in
     * onServiceConnected, so this first draw uses whatever reference is already held, or shows the
     * idle player.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a preference change takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while bound or while a bind is pending, so onStart never binds twice.
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so the guard holds until the connection arrives.
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.lorlavio.tflow.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            serviceIntent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService's return value records whether a binding was made, so onStop only unbinds a
        // real binding.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent("com.lorlavio.tflow.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so the pair stays balanced.
        if (audioCacheServiceReceiver == null)
        {
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.createClientFilter());
        }

        if (audioServiceReceiver == null)
        {
            // The five playback broadcasts that AudioServiceReceiver handles.
            final IntentFilter filter = new IntentFilter("com.lorlavio.tflow.broadcast.STATE_CHANGED");
            filter.addAction("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorlavio.tflow.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorlavio.tflow.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorlavio.tflow.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorlavio.tflow.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Covers the manager's load, not-loaded, save, expand and error results.
        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.lorlavio.tflow.Audio586388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorlavio.tflow.Audio586388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorlavio.tflow.Audio586388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorlavio.tflow.Audio586388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorlavio.tflow.Audio586388.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Drawn now so the controls do not wait for the connection.
        refreshPlayerUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless a save is running, cancels the
     * cache sync, unbinds both services and unregisters every receiver, so no broadcast reaches a
     * stopped screen. The cached title view and progress bar are dropped and the spinner is
     * stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A running save is not doubled; the playlist is saved only when it came through the
        // manager.
        if (playlistExpandable &&
                !Audio586388_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelled so the worker does not keep using the cache service after it is unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared, so the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // Nulled so isCachedFile and any later sync see no service.
            cacheService = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the views are looked up again on the next start; clearing progressBar also
        // ends the progress updater's reposting.
        trackTitleView = null;
        progressBar = null;

        // The spinner stops, and the parked request is cleared with it.
        stopRefreshAnimation();
    }

    /**
     * Paints the control bar with the swatch when one arrived, then reapplies the colors, passing
     * index to applyColorTheme, which treats -1 as a request to use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int index)
    {
        if (swatch != -1)
        {
            swatchColor = swatch;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(swatchColor);
        }

        applyColorTheme(index);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The blink may have stopped on its invisible phase, so the label is forced back to visible.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the bar and the time once, then posts itself again after 1000 ms while the service
     * is playing. It stops by itself when playback stops, or once onStop has cleared progressBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // -1 from getPosition shows the time as 0:00.
                    if (currentPosition != -1)
                    {
                        progressBar.setProgress(currentPosition);
                        String timeText = TimeFormatter.format(currentPosition);
                        setCurrentTime(timeText);
                    }
                    else
                    {
                        progressBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Reposting only while playing keeps a paused or stopped player from being
                    // polled.
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the label lazily and caches it; the blink runnable uses the same field.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on our playlist, so another playlist's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing buttons only if playing this playlist
        playing = playing ? isPlayingThisPlaylist() : false;

        // Looked up again if onCreate ran before the controls existed.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the player from the service. Without a service on our playlist it shows an idle bar,
     * 0:00 times and the no-track title. Otherwise it sets the bar's range to the track duration
     * and takes the service title only if no real title is shown. It then shows the position and
     * duration, starts the one-second updater while playing, and installs a seek listener.
     */
    private void refreshPlayerUi()
    {
        // Looked up on every call, because onStop clears the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            // Without a service playing this playlist, show an idle player
            if (audioService == null || !isPlayingThisPlaylist())
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // Seeking is enabled only while this playlist is on the service.
            progressBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // The bar's maximum is the duration, so progress values are positions in the same
                // unit the service reports.
                progressBar.setMax(audioService.getDuration());

                // A title already shown, such as one from a now-playing broadcast, is kept. The
                // service title replaces it only if the view was dropped, or no title or the
                // placeholder is showing.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int currentPosition = audioService.getPosition();
                String timeText;
                if (currentPosition != -1)
                {
                    progressBar.setProgress(currentPosition);
                    timeText = TimeFormatter.format(currentPosition);
                }
                else
                {
                    progressBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);

                // -1 duration shows 0:00.
                int totalTime = audioService.getDuration();
                timeText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                setTotalTime(timeText);

                if (audioService.isPlaying())
                {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                progressBar.setProgress(0);
            }

            // Replaced on every redraw; only user drags act.
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress,
                                              boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        // If we are playing this playlist, seek to the new position.
                        // Otherwise, just display the seek position, don't seek yet.
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);

                        String timeText = TimeFormatter.format(progress);
                        setCurrentTime(timeText);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio586388_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent screen class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
		boolean reachable = false;
        reachable = appHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the write-settings page. If the toggle is now on and a request is pending, the
     * chain continues with the storage check; if it is still off, the request is dropped. The
     * result code is not consulted; the toggle is checked again instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_MODIFY_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both fields must be set; a request cleared by a dialog cancel does not continue.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Other request codes still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds a row's context menu with the row position as item id and the action as group id,
     * which onContextItemSelected decodes. Track info is offered only for a real item, and the
     * ringtone entry also needs a phone.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.itemAt(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track info dialog.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Hidden on phoneless devices, matching the refusal in startRingtoneService.
            if (ringtoneMenuEnabled && isPhoneAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored; any other position plays.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves our current index to position. If the adapter has an item there and the service
     * exists, our playlist goes to the service with autoplay off, followed by its play action at
     * that index. If the service is not marked bound, the play intent is also used to bind again;
     * otherwise the player is redrawn at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's item decides whether playback starts, so a position the adapter cannot
        // resolve changes only the index.
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());

            intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the view forces refreshPlayerUi to take the service's title for the new
            // track instead of keeping the old one.
            trackTitleView = null;

            // Covers a disconnect: the connection callback then redraws.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    /**
     * On connect, it takes the service object from the binder, redraws, and starts the blink if
     * our playlist is paused. If the service holds a non-empty playlist that matches ours, the
     * activity switches to the service's instance, so both share one object. If the service holds
     * none or an empty one, ours is given to it; a non-matching playlist is left playing. Pending
     * autoplay then runs without the state check refreshPlaylistAdapter makes.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            // get() may return null; the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null)
            {
                // The blink starts only for a paused playlist of our own.
                if (isPlayingThisPlaylist())
                {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // Empty service playlists count as none and are replaced by ours.
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0))
                {
                    // Take over the service's copy when it holds the same playlist
                    if (playlist.matches(svcPlaylist))
                    {
                        // From here on, index changes made by the service show in our list,
                        // because both hold one object.
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                        startCacheSync();
                    }
                }
                else
                {
                    // Give our playlist to a service that has none
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Play the specified track only if we have a playlist
                if (autoPlayTrack >= 0)
                {
                    // Runs only with a playlist; the index from the launch intent is played and
                    // then forgotten.
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    // If autoplay is pending, start from the first track.
                    if (autoPlayPending)
                    {
                        int trackIndex = 0;
                        playTrack(trackIndex);
                        autoPlayPending = false;
                    }
                }
            }

            // Icons show the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its old reference until onDestroy.
        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, it sets the service's current file, preloads this screen's own file and starts a
     * sync, so the rows reflect the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheServiceBound = true;

            // Called before the preload and the sync; the file name has no screen id.
            cacheService.setCurrentFile("audio_cache.dat");
            String uniquePath = "Audio586388_cache.dat";
            cacheService.preloadFile(uniquePath);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // cacheService keeps its reference here; only onStop nulls it.
            cacheServiceBound = false;
            loader = null;
        }
    };

    /**
     * Brings cache records in line with the files on disk and with the player. For each tracked
     * row, a pinned record loses its flag when the file is gone or the cache may not be used. A
     * DOWNLOADED record is flagged if its file exists, otherwise reset to NONE. With a service it
     * also requeues QUEUED downloads while connected, marks other PLAYING or STREAMING records
     * STOPPED, and writes the service's live state onto its current item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute.
         */
        Audio586388 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean syncOccurred = false;
            // Read once, so onStop nulling the field mid-run does not affect this pass.
            final AudioCacheService cacheService = activity.cacheService;

            if (activity.playlist != null && cacheService != null)
            {
                // Obtain conditions related to service lifetime once per call
                boolean useCache = NetworkState.canUseCache();
                // A QUEUED download is only requeued while connected.
                boolean fDownload = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    // With the service on another playlist, svcAudioItem comes from
                    // AudioItem.empty(), the object every row is matched against below.
                    boolean fSvcPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem svcAudioItem =
                            fSvcPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int items = activity.playlist.size();
                    // The loop stops early once cancel is called, as startCacheSync and onStop do.
                    for (int i = 0; i < items && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean fSvcAudioItem =
                                    audioItem.matches(svcAudioItem);

                            // Untracked rows skip the record checks; the live-state write below
                            // still runs for them.
                            if (cacheService.isTracked(uri))
                            {
                                CacheItem cachedItem = cacheService.getItem(uri);
                                // The pinned flag is set only when the file exists and cache use
                                // is allowed; otherwise it is cleared.
                                if (cachedItem.pinned)
                                {
                                    if (!useCache || !activity.isCachedFile(cachedItem.path))
                                    {
                                        cacheService.setItemFlag(uri, false);
                                        syncOccurred = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Any DOWNLOADED record counts as a change, whichever branch
                                    // runs.
                                    if (useCache && activity.isCachedFile(cachedItem.path))
                                        cacheService.setItemFlag(uri, true);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    syncOccurred = true;
                                }

                                // Read from the record fetched before the updates above, so a
                                // record just reset to NONE still shows its old state here.
                                CacheItem.CacheState state = cachedItem.state;
                                if (fDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                    {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record for anything other than the
                                    // service's current item is stale, so it becomes STOPPED.
                                    if (!fSvcPlaylist || !fSvcAudioItem)
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        syncOccurred = true;
                                    }
                                }
                            }

                            // Applies whether or not the row was tracked above.
                            if (fSvcPlaylist && fSvcAudioItem)
                            {
                                CacheItem.CacheState cacheState;
                                // Streaming is distinguished from local playing; a stopped service
                                // writes nothing.
                                if (activity.audioService.isPlaying())
                                    cacheState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                else if (activity.audioService.isPaused())
                                    cacheState = CacheItem.CacheState.PAUSED;
                                else
                                    cacheState = null;

                                if (cacheState != null)
                                {
                                    cacheService.setItemStatus(uri, cacheState);
                                    syncOccurred = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pinned and downloaded checks run, with no queue
                    // or play-state work.
                    int items = activity.playlist.size();
                    for (int i = 0; i < items && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (cacheService.isTracked(uri))
                            {
                                CacheItem cachedItem = cacheService.getItem(uri);
                                if (cachedItem.pinned)
                                {
                                    if (!useCache || !activity.isCachedFile(cachedItem.path))
                                    {
                                        cacheService.setItemFlag(uri, false);
                                        syncOccurred = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (useCache && activity.isCachedFile(cachedItem.path))
                                        cacheService.setItemFlag(uri, true);
                                    else
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    syncOccurred = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(syncOccurred);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // true means at least one record changed.
            Boolean changed = (Boolean)obj;

            // Update UI once only per call
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.lorlavio.tflow.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Registered with the cache service's client filter in onStart and removed in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A download started, ended or went away: the rows show it, and a sync brings the
            // records in line with the files.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            startCacheSync();
        }
    }

    /**
     * Applies playback broadcasts to the controls and ignores every one while the service is on
     * another playlist. State changes drive the buttons, blink and title. Position changes move
     * the bar. Now-playing text replaces the title, and errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // Checked first, so another screen's playback never changes these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.lorlavio.tflow.broadcast.STATE_CHANGED".equals(action))
            {
                final String eventState = intent.getStringExtra("com.lorlavio.tflow.extra.STATE");
                intent.getIntExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a constant name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(eventState);
                switch (playbackState)
                {
                    // A new track is starting: its title shows, pause is offered, and the time
                    // restarts at 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // The title is blanked unless it already shows the placeholder.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // A full redraw picks up the new track's duration and restarts the updater.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused makes the time flash; Playing and Preparing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Redrawn after every state change so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.lorlavio.tflow.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // The position extra defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.lorlavio.tflow.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeText);
                }
            }
            else if ("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                final String eventNowPlayingText;
                String nowPlayingText = intent.getStringExtra(
                        "com.lorlavio.tflow.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    eventNowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, text is suppressed if a real title shows. Example: after
                    // Stopped sets the title to "", statusText is "" and not the placeholder, so
                    // later text keeps it blank.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        eventNowPlayingText = "";
                    }
                    else
                        eventNowPlayingText = nowPlayingText;
                }

                setTrackTitle(eventNowPlayingText);
            }
            else if ("com.lorlavio.tflow.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lorlavio.tflow.broadcast.ERROR".equals(action))
            {
                // Errors replace the title; a missing message leaves it as it was.
                final String errorMessage = intent.getStringExtra("com.lorlavio.tflow.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Looks the bar up again if onStop cleared it.
     */
    private void resetProgressDisplay()
    {
        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Receives the manager's results. Loaded and expanded results replace our playlist with the
     * manager's current one, apply the stored modes, reconcile it with the service and redraw. A
     * load that found nothing falls through to expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lorlavio.tflow.Audio586388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the playlist to the service only if the service has none
                // or is already using this playlist.
                boolean adopt = true;
                // Decided before the replacement, against the old playlist. A service with no
                // playlist, or one on our previous playlist, will receive the new one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    adopt = false;
                }

                // Read before replacement, so the modes come from preferences and not from the
                // loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio586388_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Field set before adoptPlaylist, which compares the service against it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // May return early when the changed list no longer matches the service copy.
                    adoptPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist to file
                    savePlaylist();

                    // Applies the earlier decision, so a service on our old playlist still gets
                    // the changed one that adoptPlaylist refused.
                    if (adopt)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redraws the player; the blink restarts if this playlist is paused.
                    refreshPlayerUi();
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.lorlavio.tflow.Audio586388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file: the playlist is built again from resources.
                expandPlaylist();
            }
            else if ("com.lorlavio.tflow.Audio586388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Hand the playlist to the service only if the service has none
                // or is already using this playlist.
                boolean adopt = true;
                // Same rule as for a loaded playlist, decided against the old playlist before
                // replacement.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    adopt = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio586388_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Mirrors the loaded case, without saving here; the manager was asked to save
                    // after expanding.
                    if (adopt)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.lorlavio.tflow.Audio586388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lorlavio.tflow.Audio586388.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws on a status the enum lacks; only ERROR_EXPANDING changes
                    // anything on screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
