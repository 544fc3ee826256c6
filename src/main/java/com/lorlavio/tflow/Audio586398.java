/*
 * Runs one playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and mirrors
 * and steers the playback held by a bound AudioService. onStart binds the player and the download
 * cache services and registers local broadcast receivers for the player, the cache and the
 * playlist manager; onStop unbinds and unregisters them. When the playlist is expandable, the
 * playlist manager service loads or expands it, and its broadcasts replace the playlist field and
 * hand it to the player. Shuffle and repeat modes persist in shared preferences. A background task
 * brings each row's cache record in line with the files on disk and the player state.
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

public class Audio586398 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

  // execution
  private static boolean debugEnabled = true;
  /**
   * Static, so every instance shares it; isParentReachable asks it about this activity with the
   * fixed string "material".
   */
  private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

  // toolbar
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
   * StatusText, and it is compared with the no_track string to decide whether the title must be
   * fetched again or cleared.
   */
  private String statusText;
  /**
   * These three receivers are non-null exactly while registered: onStart creates and registers any
   * that is null, and onStop unregisters each one and sets it back to null.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  // services
  private LocalBroadcastManager broadcastManager;

  // state
  private Audio586398.PlaylistCacheTask metadataTask;
  /**
   * Inflated only when dialog 2 is created. onPrepareDialog fills its sections, and
   * onSaveInstanceState reads the scroll offset from its scroll view.
   */
  private View trackInfoView;
  /**
   * Vertical offset of the track info scroll view. It is saved across recreation, applied by a
   * posted scrollTo once the dialog is laid out, and reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * The six trackInfo strings are written by setTrackInfo and restored from the bundle.
   * onPrepareDialog hides the heading, divider and text of any section whose string is null or
   * empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is non-null from the choice of Track info until
   * showTrackInfo or a cancel clears it, and it is saved as GettingTrackInfo, so a recreated
   * activity still counts the fetch as showing info.
   */
  AudioItem pendingItem;
  /**
   * Task fetching track info. It is cancelled and dropped when the spinner is cancelled and in
   * onDestroy.
   */
  TrackInfoTask pendingTask;
  /**
   * Read by hasChangedHtml: a live item whose uri equals this value skips the metadata fetch and
   * shows its info directly. It is saved and restored under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable reports it for the track type and file arrays. Only then is
   * the playlist saved in onStop, reloaded or expanded in onRestart, and taken from the manager's
   * broadcasts.
   */
  private boolean playlistExpandable;
  /**
   * When true, the service connection or refreshAdapter plays track 0 once both the service and
   * the playlist are present, and then clears the flag.
   */
  private boolean autoPlayPending;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingConfig;

  // resources
  protected RecyclerView recyclerView;
  /**
   * Created in onCreate. savePlaybackState reads the first fully visible row from it, and
   * refreshAdapter scrolls it back to that row.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item. It is null before the menu exists or when the refresh action was
   * removed, and startRefreshAnimation uses that null to defer the animation.
   */
  private MenuItem refreshItem;
  /**
   * Set when a refresh animation was asked for while refreshItem was null; onCreateOptionsMenu
   * then starts the animation. The flag survives recreation through the bundle.
   */
  private boolean progressWhenReady;
  /**
   * Keeps the refresh action in the options menu. It is set for expandable playlists and restored
   * from the bundle.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be visible. It is set just before showDialog(2),
   * and cleared by the dialog's OK button and by cancelling it.
   */
  boolean showingTrackInfo;
  /**
   * The list on screen. It is built from resources, swapped for the service's instance when they
   * match, or replaced by the manager's loaded or expanded playlist.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheApi pendingPlaylistCallback;
  /**
   * Looked up again by refreshPlaybackUi and resetProgress. It is nulled in onStop, so the
   * progress runnable stops updating a detached bar.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  /**
   * Kept in fields because updatePlayPauseButtons swaps their visibility; each is looked up lazily
   * if still null.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo. It is used for the app-name
   * fallback in share texts.
   */
  int accentColor = -1;
  /**
   * -1 means no request is pending. Otherwise these hold the request code (1 ringtone, 2
   * notification, 3 alarm) and the track index while the permission dialogs and the system
   * settings screen are open; clearRequestCode resets both.
   */
  private int pendingPermRequest = -1;
  private int pendingPermTrack = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a quick series of mode changes updates a single message.
   */
  private Toast toast = null;
  /**
   * Tint for the main controls and text; applyThemeColors replaces this starting value.
   */
  private int primaryColor = -536870913;
  /**
   * Tint for the shuffle and repeat icons in their off state. applyThemeColors sets it to
   * primaryColor or a theme-derived secondary colour.
   */
  private int secondaryColor = -536870913;

  // services
  private AudioService audioService;
  /**
   * bindRequested stops onStart from calling bindService again while a first bind is still
   * pending. onStop resets both flags after unbindService.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Holds the return value of bindService, so a bind that fails leaves it false and the next
   * onStart tries again.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  /**
   * These flags decide which context menu entries onCreateTrackMenu adds and which ones
   * onContextItemSelected acts on.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When true, the share item is pinned to the toolbar with an icon; otherwise it is removed from
   * the menu.
   */
  private boolean shareVisible = true;
  /**
   * Flips on each blink tick, so the time text alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so it is tied to the main looper, and runnables posted from the
   * info tasks' callbacks touch views on the UI thread.
   */
  private final Handler handler = new Handler();

  // member variables
  private int lastRotation = -1;
  /**
   * Track index from the AutoPlayTrack extra, or -1. The service connection or refreshAdapter
   * consumes it, whichever finds both the service and the playlist first, and then resets it to
   * -1.
   */
  private int autoPlayTrack = -1;

  // --- callbacks

  /** Defines callbacks for service binding, passed to bindService() */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    // Takes the service from the ServiceBinder's reference and refreshes the controls. It restarts
    // the blinking when the service is paused on this playlist. Then it reconciles the two
    // playlists, consumes any auto-play request and redraws the mode icons.
    @Override
    public final void onServiceConnected(
      final ComponentName className, final IBinder service
    ) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      refreshPlaybackUi();

      if (
        audioService != null
        && isPlayingCurrentPlaylist()
        && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      ) {
        if (blinkHandler != null) {
          blinkHandler.start();
        } // if
      } // if

      if (playlist != null && audioService != null) {
        final Playlist pl =
          audioService.getPlaylist();
        // A service with no playlist, or an empty one, gets this playlist so the play button has
        // something to start. Start index 0 and autoplay off are set with it.
        if (pl == null || pl.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } // if
        else
        if (playlist.matches(pl)) {
          // use the playlist instance held by the service
          playlist = pl;
          // After the swap, this activity and the service hold one object, so index and mode
          // changes made here show up on the service's side too.
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(pl);
          } // if
          // The adapter now shows the service's instance, so the cache records are synced against
          // it.
          startCacheSync();
        } // if

        // auto-play can only start once the service is bound
        if (autoPlayTrack >= 0) {
          // An explicit AutoPlayTrack index wins over the pending flag. Both are cleared here, so
          // refreshAdapter does not start playback a second time.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        } // if
      } // if

      // Icons follow the stored modes now that the service is bound.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    } // method

    @Override
    public final void onServiceDisconnected(final ComponentName arg0) {
      // audioService is kept. bindRequested also stays true, so onStart binds again only after
      // onStop has reset the flags.
      serviceBound = false;
    } // method
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(
      final ComponentName className, final IBinder service
    ) {
      // Marks the cache as bound, points the service at its current and preloaded data files, then
      // syncs the rows against the cache.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Audio586398_cache.dat");
      startCacheSync();
    } // method

    @Override
    public final void onServiceDisconnected(final ComponentName arg0) {
      // Clearing cacheBound lets the next onStart bind the cache again.
      cacheBound = false;
      pendingPlaylistCallback = null;
    } // method
  };

  /**
   * The runnable toggles the current-time text each time the controller runs it, which flashes the
   * time while playback is paused. stopBlinking stops it and leaves the text visible.
   */
  private BlinkController blinkHandler = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      } // if
    } // method
  });

  /**
   * Update the progress bar while the track is playing
   */
  private Runnable progressRunnable = new Runnable() {
    // Pulls the position from the service into the seek bar and the time text, then reposts itself
    // after 1000 ms while the service reports playing. Once playback stops, the loop ends until
    // refreshPlaybackUi posts it again.
    @Override
    public final void run() {
      // as long as the audio service is available
      if (audioService != null) {
        if (seekBar != null) {
          // -1 means the player has no position yet, so the text falls back to "0:00".
          int pos = audioService.getPosition();
          // if the position was initialized
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } // if
          else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          } // else
          // if the track is still playing, run the progress runnable again after 1 sec.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          } // if
        } // if
      } // if
    } // method
  };

  // --- lifecycle methods

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  @Override
  protected boolean isDetailActivity() {
    return false;
  } // method

  @Override
  protected boolean isParentReachable() {
    // Asks the shared ParentChecker, with the string "material", whether the parent screen can be
    // reached from here.
    return sharedHelper.isReachable(this, "material");
  } // method

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of parent activities, read from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  } // method

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  } // method

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  } // method

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  } // method

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio586398_activity_title);
  } // method

  /**
   * Called when the activity is first created
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // let the parent finish its initialization
    super.onCreate(savedInstanceState);

    // Fetched first, because onStart registers every receiver through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio586398_activity_title);

    // --- initialize playback controls

    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The controls come from a ViewStub. With NO_ID as the inflated id, the inflated root keeps
    // the id from its own layout instead of taking one from the stub.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        // hide the music controls if the inflate() method returns null
        stub.setVisibility(View.GONE);
      } // if
    } // if

    // Play and pause are stored in fields for updatePlayPauseButtons; the other controls only need
    // this activity as click listener.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    } // if
    if (playButton != null) {
      playButton.setOnClickListener(this);
    } // if

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    } // if
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    } // if

    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    } // if

    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    } // if

    final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setOnClickListener(this);
    } // if

    final ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setOnClickListener(this);
    } // if

    // --- set up instance

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list's size does not change with its content, so RecyclerView can skip some layout
    // passes.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Only resolved when still unset, so a value assigned earlier is kept.
    if (accentColor == -1) {
      accentColor = AppInfo.getAccentColor(this);
    } // if

    // --- restore settings

    boolean showingTrackInfoPrev = false;
    // Restores the state written by onSaveInstanceState. showingTrackInfoPrev records whether info
    // was visible or being fetched; it picks the playlist cache age below.
    if (savedInstanceState != null) {
      showingTrackInfoPrev =
        savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingTrackInfoPrev;

      lastBadHtml =
        savedInstanceState.getString("LastBad7Html");
      pendingItem =
        (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a fetch was running, which counts as showing info.
      if (pendingItem != null) {
        showingTrackInfoPrev = true;
      } // if

      trackInfoTitle =
        savedInstanceState.getString("TrackInfoTitle");

      trackInfoAlbum =
        savedInstanceState.getString("TrackInfoAlbum");

      trackInfoArtist =
        savedInstanceState.getString("TrackInfoArtist");

      trackInfoYear =
        savedInstanceState.getString("TrackInfoYear");

      trackInfoShoutcast =
        savedInstanceState.getString("TrackInfoShoutcast");

      trackInfoDescription =
        savedInstanceState.getString("TrackInfoDescription");

      // Defaults to 0 when the key is absent, that is, when no info dialog was open.
      trackInfoScrollY =
        savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText =
        savedInstanceState.getString("StatusText");
      // The restored title is shown at once, before the service connects and refreshes it.
      if (statusText != null) {
        setTrackTitle(statusText);
      } // if

      progressWhenReady =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction =
        savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    } // if

    // retrieve auto-play parameters
    final Intent i = getIntent();
    // -1 when the extra is absent, which means no auto-play request.
    if (i != null) {
      autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
      i.getBooleanExtra("fromNotification", false);
    } // if

    // Auto-play of track 0 is not requested here.
    autoPlayPending = false;

    // if loading or expanding is in progress, just show ui
    if (Audio586398_PlaylistManager.isLoadingOrExpanding(this)) {
      // On a fresh start while the manager is busy, the expandable flags are computed so the
      // refresh action appears. After recreation, the restored values are kept instead.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(
          this, R.array.Audio586398_track_types, R.array.Audio586398_track_files
        );
      } // if
      // An expansion still in progress shows the refresh animation until PLAYLIST_EXPANDED or
      // ERROR stops it.
      if (Audio586398_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      } // if
    } // if
    else
    // if the playlist is expandable
    if (playlistExpandable = Playlist.isExpandable(
      this, R.array.Audio586398_track_types, R.array.Audio586398_track_files
    )) {
      // always set the refresh flag so the action appears in the menu
      needRefreshAction = true;
      // if track info is showing, accept any cached playlist
      final long maxage =
        (!showingTrackInfo && !showingTrackInfoPrev ? 86400000L : 0L);
      // retrieve the expandable playlist
      loadPlaylist(maxage);
    } // if
    else {
      // A fixed playlist is built straight from four parallel resource arrays; no manager service
      // is involved.
      final Playlist.PlaylistBuilder pb =
        new Playlist.PlaylistBuilder(this);
      // The same key is given to the builder in expandPlaylist.
      pb.key = "Audio586398/playlist_1025188_869760_586398";
      final Playlist.PlaylistBuilder tracks = pb.fromResources(this,
        R.array.Audio586398_track_files,
        R.array.Audio586398_track_titles,
        R.array.Audio586398_track_descriptions,
        R.array.Audio586398_track_types
      );
      // The stored modes are copied onto the new list so it starts in the shuffle and repeat state
      // shown by the icons.
      tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
      tracks.shuffleMode = getShuffleMode();
      tracks.repeatMode = getRepeatMode();
      tracks.id = getClass().getName();
      playlist =
        tracks.build();

      // load the adapter with the playlist
      //   and restore the previous scroll position (if any)
      refreshAdapter();
    } // else

    // --- set the audio output stream

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -- load the advertisement

    AdHelper.loadContentAd(this,
      (LinearLayout) findViewById(R.id.contentAdLayout)
    );

    // -- set the baseline orientation

    final WindowManager wm =
      (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    // The display's current rotation is stored as a baseline in lastRotation.
    final Display display =
      wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    } // if

    // apply defaults
    applyThemeColors(-1);
  } // method

  @Override
  protected void onToolbarSwatchReady(
    int originalPrimaryColor, int contrastingPrimaryColor
  ) {
    // -1 means no toolbar colour was found, and the controls bar keeps its background. In both
    // cases applyThemeColors gets the contrasting colour, and if that is -1 it falls back to the
    // theme's toolbar text colour.
    if (originalPrimaryColor != -1) {
      toolbarColor = originalPrimaryColor;
      LinearLayout view =(LinearLayout)findViewById(R.id.music_controls);
      if (view!=null){view.setBackgroundColor(toolbarColor);}
    } // if

    applyThemeColors(contrastingPrimaryColor);
  } // method

  @Override
  public void onDelayedAdLoad() {
    // The content ad is loaded again into the same layout once the parent's delayed ad load runs.
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this,
      (LinearLayout) findViewById(R.id.contentAdLayout)
    );
  } // method

  @Override
  protected void onDestroy() {
    // Stops the blinking, cancels any info fetch and drops the service reference. Unbinding and
    // unregistering have already happened in onStop.
    blinkHandler.stop();
    // kill background task
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    } // if
    pendingItem = null;

    audioService = null;

    // call the parent
    super.onDestroy();
  } // method

  @Override
  protected void onRestart() {
    // call the parent
    super.onRestart();

    // Only expandable playlists are touched. A manager status of EXPANDED runs the expansion
    // again, and SAVED reloads the saved file, accepting copies up to 86400000 ms (24 hours) old.
    if (playlistExpandable) {
      AdHelper.resume();

      final PlaylistStatus ps = Audio586398_PlaylistManager.getStatus(
        this
      );
      if (ps == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else
      if (ps == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      } // if
    } // if
  } // method

  @Override
  protected void onStart() {
    super.onStart();

    // Refreshed on each start so changes made elsewhere apply when the screen returns.
    streamMode =
      PodcastPreferences.getPlayerType(
        this
      );

    // Binds only when no connection exists and none is pending. The START intent carries player
    // type 0, and BIND_AUTO_CREATE creates the service if it is not running.
    if (!serviceBound) {
      if (!bindRequested) {
        bindRequested = true;

        // bind to AudioService
        Intent i = new Intent("com.lorlavio.tflow.audio.action.START",
          null, this, AudioService.class);
        i.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
        bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
      } // if
    } // if

    // A false return from bindService leaves cacheBound false, so the bind is retried on the next
    // start.
    if (!cacheBound)
      cacheBound = bindService(new Intent("com.lorlavio.tflow.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheConnection, Context.BIND_AUTO_CREATE);

    // The cache receiver listens to whatever AudioCacheService.createClientFilter returns, and
    // onStop unregisters it.
    if (audioCacheServiceReceiver == null) {
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.createClientFilter());
    }

    // create broadcast receivers
    if (audioReceiver == null) {
      // The player receiver covers five actions: state, now-playing text, position, track change
      // and error.
      final IntentFilter intentFilter =
        new IntentFilter("com.lorlavio.tflow.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.lorlavio.tflow.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.lorlavio.tflow.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.lorlavio.tflow.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(
          audioReceiver, intentFilter
        );
      } // if
    } // if

    // Listens for the two results the ringtone service broadcasts.
    if (ringtoneReceiver == null) {
      final IntentFilter setRingtoneFilter = new IntentFilter("com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.lorlavio.tflow.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(
          ringtoneReceiver, setRingtoneFilter
        );
      } // if
    } // if

    // Listens for the manager's outcomes: loaded, not loaded, saved, expanded and error.
    if (playlistReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(
          playlistReceiver, intentFilter
        );
      } // if
    } // if

    // Runs before any new connection callback, so it uses whatever service reference is still
    // held. onServiceConnected refreshes the controls again once binding completes.
    refreshPlaybackUi();
  } // method

  @Override
  protected void onResume() {
    super.onResume();
  } // method

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  } // method

  @Override
  protected void onUserLeaveHint() {
  } // method

  @Override
  protected void onActivityResult(
    final int requestCode, final int resultCode, final Intent data
  ) {
    // Code 50 comes back from the system write settings screen. If writing is still refused, the
    // pending request is forgotten. Otherwise the flow goes on to the storage permission step with
    // the saved request and track.
    switch (requestCode) {
    // write settings permission
    case 50:
      if (!canWriteSettings()) {
        clearRequestCode();
      }
      else
      if (pendingPermRequest != -1 && pendingPermTrack != -1) {
        requestWriteAndApply(pendingPermRequest, pendingPermTrack);
      } // if
      break;

    default: break;
    } // switch

    // call the parent
    super.onActivityResult(requestCode, resultCode, data);
  } // method

  @Override
  public void onRequestPermissionsResult(
    final int requestCode, final String[] permissions, final int[] grantResults
  ) {
    // Codes 1, 2 and 3 come from requestWriteAndApply and map to ringtone types 1, 2 and 4. A
    // result of 0 is PERMISSION_GRANTED. The pending request is cleared whatever the outcome.
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setRingtone(pendingPermTrack, 1);
      } // if
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setRingtone(pendingPermTrack, 2);
      } // if
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == 0) {
        setRingtone(pendingPermTrack, 4);
      } // if
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    } // switch

    clearRequestCode();
  } // method

  @Override
  protected void onPause() {
    // The list's scroll index and the player state are written each time the screen leaves the
    // foreground.
    super.onPause();
    savePlaybackState();
    retainingConfig = false;
  } // method

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is already saving or expanding,
    // which keeps two writes of the file from overlapping.
    if (this.playlistExpandable) {
      if (!Audio586398_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      } // if
    } // if
    // if the task is running, cancel it
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    } // if

    // Unbinds even when the bind is only pending, then resets both flags so the next onStart binds
    // again.
    if (serviceBound || bindRequested) {
      // detach our existing connection
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    } // if

    // The cache service is unbound and its reference dropped; the cache task checks for a null
    // service before using it.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      audioCacheService = null;
    }

    if (audioCacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // unregister receivers
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    } // if
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    } // if
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    } // if

    // remove references
    titleView = null;
    // With the views dropped, the next refreshPlaybackUi or setTrackTitle looks them up again.
    seekBar = null;

    // Collapses the refresh action and clears the deferred flag, so a restart does not resume an
    // old animation.
    stopRefreshAnimation();
  } // method

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // call the parent
    super.onSaveInstanceState(outState);

    // The pending item is only written when a fetch is running; its presence makes onCreate treat
    // track info as showing.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    } // if
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // if we are showing track info, save the scroll position
    if (showingTrackInfo && trackInfoView != null) {
      // The live offset is read from the scroll view so the info dialog reopens at the same place.
      final View scrollView =
        trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY =
          scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      } // if
    } // if

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Restored in onCreate and shown at once as the track title.
    outState.putString("StatusText", statusText);
  } // method

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    // call the parent
    super.onRestoreInstanceState(savedInstanceState);
  } // method

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears it
    // again.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  } // method

  @Override
  protected Dialog onCreateDialog(final int id) {
    // Id 2 builds the track info dialog around a freshly inflated view, and id 3 builds the
    // indeterminate spinner shown while info is fetched. The contents of both are filled in
    // onPrepareDialog.
    switch (id) {

    // --- Track Info Dialog

    case 2:
      trackInfoView = LayoutInflater.from(Audio586398.this).inflate(R.layout.audio_track_info, null);
      final android.support.v7.app.AlertDialog.Builder builder =
        new android.support.v7.app.AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title);
      builder.setView(trackInfoView);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          // Dismissing by OK or by cancel both clear the flag, so a later recreation does not
          // reopen the dialog.
          showingTrackInfo = false;
        } // method
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(final DialogInterface dialog) {
          showingTrackInfo = false;
        } // method
      });

      return builder.create();

    // --- progress spinner

    case 3:
      final ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      // Cancelling the spinner stops the fetch and forgets the item. removeDialog(3) discards the
      // instance, so the next showDialog(3) builds a new one.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface d) {
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(3);
          } // if
        } // method
      });

      return dialog;

    default:
      return super.onCreateDialog(id);
    } // switch
  } // method

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    // call the parent
    super.onPrepareDialog(id, dialog);

    // Runs before each showing. Case 2 copies the trackInfo strings into the view. Case 3 starts
    // the info fetch for pendingItem, so opening the spinner is what launches the work.
    switch (id) {

    // --- track info

    case 2:
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv;

        // title
        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        // A null or empty title falls back to the track_has_no_title string.
        if (tv != null) {
          final String title =
            (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          tv.setText(title);
        } // if

        // artist
        final View artistTitle =
          trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine =
          trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText =
          (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional section (artist, album, year, shoutcast, description) follows one rule: a
        // non-empty string shows its heading, divider and text, and a null or empty one sets all
        // three to GONE. For example, an empty trackInfoYear hides the year heading, line and
        // text.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistTitle != null) {
            artistTitle.setVisibility(View.VISIBLE);
          } // if
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          } // if
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          } // if
        }
        else {
          if (artistTitle != null) {
            artistTitle.setVisibility(View.GONE);
          } // if
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          } // if
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          } // if
        } // if

        // album
        final View albumTitle =
          trackInfoView.findViewById(R.id.album_heading);
        final View albumLine =
          trackInfoView.findViewById(R.id.album_line);
        final TextView albumText =
          (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumTitle != null) {
            albumTitle.setVisibility(View.VISIBLE);
          } // if
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          } // if
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          } // if
        }
        else {
          if (albumTitle != null) {
            albumTitle.setVisibility(View.GONE);
          } // if
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          } // if
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          } // if
        } // if

        // year
        final View yearTitle = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearTitle != null) {
            yearTitle.setVisibility(View.VISIBLE);
          } // if
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          } // if
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          } // if
        }
        else {
          if (yearTitle != null) {
            yearTitle.setVisibility(View.GONE);
          } // if
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          } // if
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          } // if
        } // if

        // shoutcast
        final View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastTitle != null) {
            shoutcastTitle.setVisibility(View.VISIBLE);
          } // if
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          } // if
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          } // if
        }
        else {
          if (shoutcastTitle != null) {
            shoutcastTitle.setVisibility(View.GONE);
          } // if
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          } // if
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          } // if
        } // if

        // description
        final View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionTitle != null) {
            descriptionTitle.setVisibility(View.VISIBLE);
          } // if
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          } // if
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);

            // restore the scroll position once the dialog has been laid out
            final ScrollView scrollView =
              (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so scrollTo runs after the dialog has been laid out; an earlier call would
              // have nothing to scroll.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                } // method
              });
            } // if
          } // if
        }
        else {
          if (descriptionTitle != null) {
            descriptionTitle.setVisibility(View.GONE);
          } // if
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          } // if
          if (tv != null) {
            tv.setVisibility(View.GONE);
          } // if
        } // if
      } // if
      break;

    // --- progress spinner

    case 3:
      // Three paths: a live stream runs StreamInfoTask, unless its uri equals lastBadHtml, in
      // which case the info is shown directly. An asset opens its file descriptor for
      // AssetInfoTask, and any other item runs RemoteInfoTask on its uri. Each task reports
      // through a listener that ends in showTrackInfo.
      final AudioItem item = pendingItem;
      if (item != null) {
        // --- live stream
        if (item.source.isLive()) {
          if (hasChangedHtml(item.uri)) {
            pendingItem = item;
            // launch a background task to fetch the metadata
            final StreamInfoTask task = new StreamInfoTask(new Audio586398TrackListener(this, item));
            pendingTask = task;
            task.execute(new String[] { item.uri });
          } // if
          else {
            // Shows the item without fetched metadata, posted so it runs after the spinner has
            // been prepared.
            handler.post(new Audio586398ShowInfoRunnable(this, item));
          } // else
          break;
        } // if

        pendingItem = item;
        final TrackInfoListener cb = new Audio586398TrackInfoListener(this, item);

        // --- audio file in assets
        if (item.isAsset()) {
          final AssetInfoTask t = new AssetInfoTask(cb);
          pendingTask = t;
          try {
            String dataSource = item.uri;
            String dir = playlist.folder;
            // The asset path is prefixed with the playlist folder when one is set: folder "music"
            // and uri "a.mp3" give "music/a.mp3", while a null or empty folder leaves "a.mp3".
            dataSource = (dir != null && !"".equals(dir) ? dir + "/" + dataSource : dataSource);
            t.execute(new AssetFileDescriptor[] { getAssets().openFd(dataSource) });
          } // try
          catch (IOException ex) {
            // When the asset can't be opened, the fetch state is cleared and the item's own info
            // is shown instead.
            ex.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio586398ShowInfoRunnable(this, item));
            } // if
          } // catch
        } // if
        // --- remote audio file
        else {
          final RemoteInfoTask t = new RemoteInfoTask(cb);
          pendingTask = t;
          t.execute(new String[] { item.uri });
        } // else
      } // if
      else {
        // Without an item there is nothing to fetch, so the spinner is removed and an error is
        // shown. This is posted so it runs after the current prepare call.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
              Toast.makeText(
                Audio586398.this,
                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
              ).show();
            } // method
          });
        } // if
      } // else
      break;

    default:
      break;
    } // switch
  } // method

  // --- event listeners

  /**
   * for DECLARED buttons
   */
  @Override
  public void onClick(final View target) {
    // validate arguments
    if (target == null) {
      return;
    } // if

    // The ids are set as click targets in onCreate; stop shares its id with the options menu item.
    switch (target.getId()) {

    case R.id.play:
      // The service gets this playlist and a play intent carrying the playlist's current index, or
      // 0 when there is no playlist, plus player type 0.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        // Start the service to start playing
        final Intent i =
          new Intent(
            audioService.getPlayAction(),
            null, this, audioService.getClass()
          );
        i.putExtra(
          "com.lorlavio.tflow.extra.TRACK_INDEX",
          (playlist != null ? playlist.currentIndex() : 0)
        );
        i.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
        startService(i);

        buildEventName();
        getActivityTitleForAnalytics();
      } // if
      break;

    // Pause and stop go to the service as start intents with its own action strings.
    case R.id.pause:
      if (audioService != null) {
        // Start the service to pause the playback
        startService(
          new Intent(
            audioService.getPauseAction(),
            null, this, audioService.getClass()
          )
        );
      } // if
      break;

    case R.id.stop:
      if (audioService != null) {
        startService(
          new Intent(
            audioService.getStopAction(), null, this, audioService.getClass()
          )
        );
      } // if
      break;

    case R.id.prev:
      // if the service is playing this playlist
      if (isPlayingCurrentPlaylist()) {
        startService(
          new Intent(
            audioService.getPreviousAction(),
            null, this, audioService.getClass()
          )
        );
      } // if
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        } // if
      } // else if
      // if the playlist is missing
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } // if
      break;

    case R.id.next:
      // if the service is playing this playlist
      if (isPlayingCurrentPlaylist()) {
        startService(
          new Intent(
            audioService.getNextAction(),
            null, this, audioService.getClass()
          )
        );
      } // if
      else if (playlist != null) {
        // The MANUAL reason is passed when the user skips forward without the service playing this
        // list.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        } // if
      } // else if
      // if the playlist is missing
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } // if
      break;

    case R.id.indicator_shuffle:
      // Toggles between the two modes, and the toast confirms the new one.
      final Playlist.ShuffleMode sm = getShuffleMode();
      if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } // if
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } // else
      break;

    case R.id.indicator_repeat:
      // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
      Playlist.RepeatMode rm = getRepeatMode();
      switch (rm) {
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
      } // switch
      break;

    default: break;
    } // switch
  } // method

  /**
   * Called when the item in the Options Menu is selected
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Stays false for an unhandled item, and also for the shuffle items, so those are passed on to
    // the parent's handler as well.
    boolean handled = false;

    switch (item.getItemId()) {
    // The scroll position is saved first, so refreshAdapter can restore it when the expanded list
    // arrives.
    case R.id.refresh:
      // record the first completely visible list index before reloading
      savePlaybackState();
      expandPlaylist();

      buildEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;

    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.stop:
      if (audioService != null) {
        startService(
          new Intent(
            audioService.getStopAction(), null, this, audioService.getClass()
          )
        );
      } // if
      handled = true;
      break;

    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off:
      // Each repeat item is only marked handled when a playlist exists; otherwise the parent's
      // handler gets it.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      } // if
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      } // if
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      } // if
      break;

    // The share text comes from the service's track if it has one: "listening to" the title unless
    // it is the no_track text, with a stream's uri appended. Otherwise it is built from the
    // playlist's current item. With neither, the app name is used.
    case R.id.share:
      String listeningTo = "";
      if (audioService != null && audioService.hasTrack()) {
        final String trackName = audioService.getTrackTitle();
        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
          listeningTo = getString(R.string.listening_to, trackName);
        } // if
        // For a stream the uri is added even when the title text is empty, so the share text is
        // then just the uri.
        AudioItem item1 = audioService.getCurrentItem();
        // append the stream URL
        if (item1 != null && item1.isStream()) {
          if (listeningTo.length() > 0) {
            listeningTo += " ";
          } // if
          listeningTo += item1.uri;
        } // if
      } // if
      else
      if (playlist != null && playlist.currentIndex() != -1) {
        // Used only when the service has no track and the playlist has a current index other than
        // -1.
        listeningTo = describeItem(playlist.currentItem());
      } // else if

      if (listeningTo.length() == 0) {
        listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
      } // if

      final Intent i = new Intent(Intent.ACTION_SEND);
      i.setType("text/plain");
      i.putExtra(Intent.EXTRA_TEXT, listeningTo);
      startActivity(i);
      handled = true;
      break;

    default:
      break;
    } // switch

    // Anything this switch didn't claim goes to the parent's handler.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      } // if
    } // if

    return (handled);
  } // method

  /** Called prior to showing the options menu. */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // initialize the selected item in the shuffle submenu
    final MenuItem shuffleMenuItem =
      menu.findItem(R.id.shuffle_mode);
    // Checks the shuffle entry that matches the stored mode each time the menu is about to open.
    if (shuffleMenuItem != null) {
      final SubMenu shuffleModes =
        shuffleMenuItem.getSubMenu();
      if (shuffleModes != null) {
        final MenuItem shuffleSubItem =
          shuffleModes.findItem(
            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
              ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
          );
        if (shuffleSubItem != null) {
          shuffleSubItem.setChecked(true);
        } // if
      } // if
    } // if
    // initialize the selected item in the repeat menu
    final MenuItem repeatMenuItem =
      menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      final SubMenu repeatModes =
        repeatMenuItem.getSubMenu();
      if (repeatModes != null) {
        int repeatSubMenuItemId;
        // The default branch sits first but still only catches modes other than ONE_TRACK and
        // ALL_TRACKS, so OFF maps to repeat_mode_off.
        switch (getRepeatMode()) {
        default:
          repeatSubMenuItemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          repeatSubMenuItemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatSubMenuItemId = R.id.repeat_mode_all;
          break;
        } // switch
        final MenuItem repeatSubItem =
          repeatModes.findItem(repeatSubMenuItemId);
        if (repeatSubItem != null) {
          repeatSubItem.setChecked(true);
        } // if
      } // if
    } // if

    // call the parent
    boolean created = super.onPrepareOptionsMenu(menu);

    return (created);
  } // method

  /**
   * Called when the options menu is created
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is looked up once. A visible share is always shown as an action with the
    // share icon; otherwise it is removed from the menu.
    if (shareVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      } // if
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      } // if
    } // if
    else {
      menu.removeItem(R.id.share);
    } // else

    // create and initialize the refresh item
    if (needRefreshAction) {
      // The refresh item is captured so startRefreshAnimation can expand it, and a deferred
      // animation starts now that the item exists.
      refreshItem = menu.findItem(R.id.refresh);
      // start animating now if we were originally told to do so
      if (progressWhenReady) {
        startRefreshAnimation();
      } // if
    } // if
    else {
      // Nulling the field means startRefreshAnimation only records the wish instead of touching a
      // removed item.
      refreshItem = null;
      // remove the item since we don't need it
      menu.removeItem(R.id.refresh);
    } // else

    // call the parent
    final boolean created =
      super.onCreateOptionsMenu(inflater, menu, false);
    return (created);
  } // method

  @Override
  public boolean onContextItemSelected(final MenuItem menuItem) {
    // The item id is the track index, because onCreateTrackMenu adds every entry with the row's
    // index as its id.
    final int id = menuItem.getItemId();
    if (id != -1) {
      final int group = menuItem.getGroupId();
      // Group 6 is Track info: the item becomes pending and the spinner dialog starts the fetch.
      if (group == 6) {
        if (playlist != null) {
          final AudioItem item =
            playlist.itemAt(id);
          if (item != null) {
            item.source.isLive();
            pendingItem = item;
            showDialog(3);
          } // if
        } // if
      }
      else {
        // Groups 1 to 3 set sounds, 4 shares, 11 to 13 download or cancel, 14 and 15 play, 16 and
        // 17 pause or stop the current track, 18 resets stored progress and 19 deletes a cached
        // file. A group that breaks out of the switch still reaches the return true below.
        Intent i = null;
        switch (group) {

        case 1:
          // When system settings are writable, the flow goes straight to the storage permission
          // step. Otherwise the user is first asked to grant write settings.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestWriteAndApply(1, id);
              return true;
            } // if
            requestWriteSettingsPermission(1, id);
            return true;
          } // if
          break;

        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestWriteAndApply(2, id);
              return true;
            } // if
            requestWriteSettingsPermission(2, id);
            return true;
          } // if
          break;

        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestWriteAndApply(3, id);
              return true;
            } // if
            requestWriteSettingsPermission(3, id);
            return true;
          } // if
          break;

        case 4:
          // The share text for the chosen row falls back to the app name when describeItem returns
          // an empty string.
          if (shareEnabled) {
            if (playlist != null) {
              final AudioItem item1 = playlist.itemAt(id);
              if (item1 != null) {
                String listeningTo =
                  describeItem(item1);
                if (listeningTo.length() == 0) {
                  listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                } // if
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, listeningTo);
              } // if
              else {
                Toast.makeText(
                  this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                ).show();
              } // else
            } // if
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // else
            if (i != null) {
              startActivity(i);
              return true;
            } // if
          } // if
          break;

        // Download then play: the play intent carries the track index, the playlist id, the
        // manager prefix, the title and a nested PendingIntent that loads the saved playlist JSON.
        // The whole intent goes to the cache service as a PendingIntent to fire when the file is
        // ready.
        case 11:
          if (playlist != null) {
            final AudioItem item = playlist.itemAt(id);
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
              // Each PendingIntent gets its own request code from IdGenerator, so the system does
              // not merge it with an earlier one built from an equal intent.
              final int playIntentId =
                IdGenerator.next();
              final Playlist pl = playlist;
              final String title = item.title;

              // intent to start playing the track once it has been downloaded
              final Intent playIntent =
                new Intent(
                  "com.lorlavio.tflow.audio.action.PLAY",
                  null, this, AudioService.class
                );
              playIntent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
              if (pl != null) {
                playIntent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_ID", pl.id);
              } // if
              playIntent.putExtra(
                "com.lorlavio.tflow.extra.PLAYLIST_MANAGER_PREFIX",
                Audio586398_PlaylistManager.getPrefix()
              );
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.lorlavio.tflow.extra.TITLE", title);
              } // if
              // intent to load the playlist before playing
              final Intent loadIntent =
                Audio586398_PlaylistManager.createLoadIntent(
                  this,
                  "Audio586398_playlist.json"
                );
              playIntent.putExtra(
                "com.lorlavio.tflow.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                  this,
                  IdGenerator.next(),
                  loadIntent, 0
                )
              );
              final PendingIntent pi =
                PendingIntent.getService(
                  this, playIntentId,
                  playIntent, 0
                );
              // A bound cache is called directly; otherwise a DOWNLOAD start intent carries the
              // same PendingIntent with AUTOPLAY true.
              if (pi != null) {
                if (audioCacheService != null) {
                  audioCacheService.download(item.uri, false, true, pi);
                } // if
                else {
                  final Intent i1 =
                    new Intent(
                      "com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class
                    );
                  i1.putExtra("com.lorlavio.tflow.extra.FROM_URI", item.uri);
                  i1.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", true);
                  i1.putExtra("com.lorlavio.tflow.extra.AUTOPLAY_INTENT", pi);
                  startService(i1);
                } // else
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
              } // if
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            } // if
          } // if
          break;

        // Queues the file without autoplay. Live items and items that are not downloadable are
        // left alone.
        case 12:
          if (playlist != null) {
            final AudioItem item =
              playlist.itemAt(id);
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.queueDownload(item.uri);
                return true;
              } // if
              else {
                // start the download
                final Intent i1 =
                  new Intent(
                    "com.lorlavio.tflow.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class
                  );
                i1.putExtra("com.lorlavio.tflow.extra.FROM_URI", item.uri);
                i1.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", false);
                startService(i1);
                return true;
              } // else
            } // if
          } // if
          break;

        // Cancelling needs a bound cache; without one the switch breaks out and the item still
        // counts as handled.
        case 13:
          if (playlist != null && audioCacheService != null) {
            final AudioItem item =
              playlist.itemAt(id);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
              return true;
            } // if
          } // if
          break;

        // Both groups simply play the chosen row.
        case 14:
        case 15:
          playTrack(id);
          buildEventName();
          getActivityTitleForAnalytics();
          return true;

        // Pause and stop (17) act only when the row is the service's current track on a matching
        // playlist.
        case 16:
          if (audioService != null && playlist != null) {
            final boolean isCurrent =
              (
                playlist.matches(audioService.getPlaylist())
                  && playlist.isCurrentIndex(id)
              );
            if (isCurrent) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              i =
                new Intent(
                  audioService.getPauseAction(),
                  null, this, audioService.getClass()
                );
              startService(i);
              return true;
            } // if
          } // if
          break;

        case 17:
          if (audioService != null && playlist != null) {
            final boolean isCurrent =
              (
                playlist.matches(audioService.getPlaylist())
                  && playlist.isCurrentIndex(id)
              );
            if (isCurrent) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              i =
                new Intent(
                  audioService.getStopAction(),
                  null, this, audioService.getClass()
                );
              startService(i);
              return true;
            } // if
          } // if
          break;

        // The stored progress for the row's key is set back to 0. If the row is also playing, the
        // service seeks to 0 as well.
        case 18:
          if (audioService != null && playlist != null) {
            final boolean isCurrent =
              (
                playlist.matches(audioService.getPlaylist())
                  && playlist.isCurrentIndex(id)
              );

            boolean changed = false;
            if (isCurrent) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (audioCacheService != null) {
                audioCacheService.setProgress2(playlist.getKey(id), 0);
              } // if
              changed = true;
            } // if
            else if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getKey(id), 0);
              changed = true;
            } // else if

            if (changed) {
              final RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              } // if
            } // if
          } // if
          break;

        // A bound cache deletes the file directly; otherwise a DELETE start intent carries the
        // uri.
        case 19:
          if (playlist != null) {
            final AudioItem item =
              playlist.itemAt(id);
            if (item != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCached(item.uri);
                return true;
              } // if
              else {
                final Intent i1 =
                  new Intent(
                    "com.lorlavio.tflow.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class
                  );
                i1.putExtra("com.lorlavio.tflow.extra.FROM_URI", item.uri);
                startService(i1);
                return true;
              } // else
            } // if
          } // if
          break;

        default:
          return super.onContextItemSelected(menuItem);
        } // switch
      } // else
      return true;
    } // if

    // Ids of -1 are passed straight on to the parent.
    return super.onContextItemSelected(menuItem);
  } // method

  // --- adapter callbacks

  @Override
  public final void onTrackClick(final int id) {
    // the playlist may have changed since the row was bound
    if (id < 0) {
      // Negative ids are ignored instead of being passed to playTrack.
      return;
    } // if
    playTrack(id);

    buildEventName();
    getActivityTitleForAnalytics();
  } // method

  @Override
  public final void onCreateTrackMenu(
    final ContextMenu menu, final int id
  ) {
    // Entries are only added for a valid index. A null item still gets a generic header and the
    // sound and share entries, but no info entry.
    if (
      playlist != null
      && playlist.isValidIndex(id)
    ) {
      final AudioItem item =
        playlist.itemAt(id);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, id, 0, R.string.audio_context_menu_track_info);
      } // if
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      } // else

      // The ringtone entry also needs telephony; notification and alarm entries depend on their
      // flags only.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
      } // if
      if (notificationEnabled) {
        menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
      } // if
      if (alarmEnabled) {
        menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
      } // if
      if (shareEnabled) {
        menu.add(4, id, 0, R.string.audio_context_menu_share);
      } // if
    } // if
  } // method

  // --- broadcast receivers

  public class SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart and compares the action
     * with both names.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.lorlavio.tflow.SetRingtoneService.ERROR".equals(action);
      } // if
    } // method
  } // class

  /**
   * Applies the playlist manager's results. Loaded and expanded playlists replace the field and
   * keep the stored modes; not-loaded starts an expansion, and an expansion error stops the
   * refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      boolean updateService = true;
      if ("com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // only hand the playlist to the service if it has none or the same one
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          // The service keeps its playlist when there is no service or it holds a playlist that
          // doesn't match this one. For example, a service with no playlist at all still gets the
          // loaded one.
          updateService = false;
        } // if
        // The modes are read before the field is replaced, so the stored choices carry over to the
        // new list.
        final Playlist.RepeatMode rm = getRepeatMode();
        final Playlist.ShuffleMode sm = getShuffleMode();
        final Playlist loaded = Audio586398_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = rm;
          playlist.shuffleMode = sm;
          // Carries the playing track's position over when the service already holds a matching
          // list.
          applyPlaylistToService(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A loaded playlist is written back at once through the manager's save action.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          } // if
          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist()
            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkHandler != null) {
              blinkHandler.start();
            } // if
          } // if
        } // if
        return;
      } // if
      // No saved copy could be used, so the playlist is rebuilt from the resource arrays.
      if ("com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      } // if
      // Same handover as the loaded case, without saving here, since expandPlaylist asks the
      // manager to save after expanding. The animation stops either way.
      if ("com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          updateService = false;
        } // if
        final Playlist.RepeatMode rm = getRepeatMode();
        final Playlist.ShuffleMode sm = getShuffleMode();
        final Playlist loaded = Audio586398_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = rm;
          playlist.shuffleMode = sm;
          applyPlaylistToService(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          } // if
        } // if
        stopRefreshAnimation();
        return;
      } // if
      // Only the ERROR action passes this test; only the ERROR_EXPANDING status gets handling,
      // which stops the refresh animation.
      if (!"com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.lorlavio.tflow.Audio586398.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String status = intent.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          default:
            break;
          } // switch
        } // if
      } // if
    } // method
  } // class

  /**
   * Every broadcast matching the cache's client filter is handled the same way, whatever its
   * action.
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
    } // method
  } // class

  /**
   * Updates the controls from the player's broadcasts, but only while the service is playing this
   * activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action =
        intent.getAction();

      // if the broadcast does not pertain to this playlist, return w/o action
      if (!isPlayingCurrentPlaylist()) {
        return;
      } // if
      if ("com.lorlavio.tflow.broadcast.STATE_CHANGED".equals(action)) {
        final String state =
          intent.getStringExtra("com.lorlavio.tflow.extra.STATE");
        intent.getIntExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);

        // The state string is turned back into the service's PlaybackState enum by name.
        switch (AudioService.PlaybackState.valueOf(state)) {
        // Preparing shows the new title and the pause button, stops blinking and resets the time
        // to 0:00.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getTrackTitle());
          } // if
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          } // if
          setCurrentTime("0:00");
          break;

        // Stopped clears the title unless it already shows the no_track text.
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          } // if
          break;

        // A full refresh restarts the one-second progress loop for the new playback.
        case Playing:
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;

        // Paused shows the play button and flashes the time text.
        case Paused:
          updatePlayPauseButtons(false);
          if (blinkHandler != null) {
            blinkHandler.start();
          } // if
          break;

        default:
          break;
        } // switch

        // notify the adapter that the track has updated
        final RecyclerView.Adapter adapter =
          recyclerView.getAdapter();
        // Rows are redrawn so each row's state marker follows the player.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        } // if
        return;
      } // if

      // The broadcast position goes straight to the bar and the time text; 0 is used when the
      // extra is missing.
      if ("com.lorlavio.tflow.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // update the playing position
          int pos =
            intent.getIntExtra("com.lorlavio.tflow.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        } // if
        return;
      } // if

      // when the now playing text changes, update the UI elements
      if ("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String s = intent.getStringExtra("com.lorlavio.tflow.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. Text from a stopped service is blanked unless the title
        // already shows no_track.
        if (s == null || s.length() == 0) {
          s = getString(R.string.no_track);
        } // if
        else
        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
          && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          // the service is stopped, so drop the text it still reports
          s = "";
        } // else if
        // update the display title
        setTrackTitle(s);
        return;
      } // if

      // Only the ERROR action passes this test. Its message replaces the track title when present.
      if (!"com.lorlavio.tflow.broadcast.TRACK_CHANGED".equals(action)
        && "com.lorlavio.tflow.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.lorlavio.tflow.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        } // if
      } // if
    } // method
  } // class

  // --- helper methods

  private void playTrack(int id) {
    // set the playlist track index
    if (playlist != null) {
      // The index is set first so the playlist handed to the service points at the chosen track.
      playlist.setCurrentIndex(id);
    } // if

    // the playlist may have changed since the row was bound
    final PlaylistAdapter adapter =
      (PlaylistAdapter) recyclerView.getAdapter();
    // The item is read through the adapter, so an index the adapter cannot resolve starts nothing.
    final AudioItem item =
      (adapter != null ? (AudioItem) adapter.getItem(id) : null);

    // Requires both an item and a service reference. The service gets this playlist with autoplay
    // off, then a play intent with the index.
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      // Start the service to start playing
      final Intent i =
        new Intent(
          audioService.getPlayAction(),
          null, this, audioService.getClass()
        );
      i.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", id);

      startService(i);

      // re-fetch the title view lazily
      titleView = null;

      // When the service is not bound, it is bound with the same intent, and onServiceConnected
      // then refreshes the controls.
      if (!serviceBound) {
        bindRequested = true;
        bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      } // if
      // otherwise request the updated UI
      refreshPlaybackUi();
    } // if
  } // method

  /**
   * Called by the info listeners and runnables when a fetch ends. It clears the pending fetch,
   * then on the handler removes the spinner, stores the info, resets the scroll and opens dialog
   * 2.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(
        new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
            setTrackInfo(item, info);
            // scroll back to top
            trackInfoScrollY = 0;
            showingTrackInfo = true;

            showDialog(2);
            hasChangedHtml(item.uri);
          } // method
        }
      );
    } // if
  } // method

  /**
   * Fills the info fields from the item and the optional stream metadata; the dialog shows them on
   * its next prepare.
   */
  private void setTrackInfo(final AudioItem item, final TrackInfo2 info) {
    String status;
    // The comparison is by reference against what TrackInfo2.empty() returns; any other non-null
    // value counts as real metadata.
    if (info != null && info != TrackInfo2.empty()) {
      final String CR = System.getProperty("line.separator");
      // With a stream title, the dialog title becomes the item title, a blank line, then the
      // stream title. For example, "Radio" and "Song" give "Radio", an empty line, "Song".
      trackInfoTitle = (info.getStreamTitle().length() > 0 ? item.title + CR + CR + info.getStreamTitle() : item.title);
      // The status block has five lines joined with the system line separator: online or offline,
      // current and unique listeners, peak listeners, maximum listeners and bitrate.
      status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      status += CR;
      status += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
      status += CR;
      status += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
      status += CR;
      status += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
      status += CR;
      status += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    } // if
    else {
      trackInfoTitle = item.title;
      status = "";
    } // else
    trackInfoShoutcast = status;

    // we don't expect any of these values to be present
    trackInfoArtist = "";
    // Artist, album and year are set empty so onPrepareDialog hides those sections for this item.
    trackInfoAlbum = "";
    trackInfoYear = "";

    trackInfoDescription = item.description;
  } // method

  /**
   * One private preferences file holds REPEAT_MODE and PLAYLIST_MODE. The scroll and player state
   * use getPreferences, which is a separate file.
   */
  private SharedPreferences getPrefs() {
    return (
      getSharedPreferences("com.lorlavio.tflow.AudioActivity", MODE_PRIVATE)
    );
  } // method

  /**
   * The stored name is turned back into the enum, with OFF as the default when nothing is stored.
   * The playlist, service and OFF fallbacks apply only when no preferences are available.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode rm;

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      rm = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } // if
    else {
      rm = null;
    } // else
    // if none is set, use the default
    if (rm == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      } // if
      if (audioService != null) {
        return audioService.getRepeatMode();
      } // if
      rm = Playlist.RepeatMode.OFF;
    } // if

    return rm;
  } // method

  /**
   * Pushes the mode to the service, the playlist, the icon and the preferences in that order. The
   * toast shows only for a non-empty message, so the options menu passes null to stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String toastMsg) {
    // update the audio service
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    } // if

    // update the playlist
    if (playlist != null) {
      playlist.repeatMode = repeat;
    } // if

    // update the indicator icon
    updateRepeatIcon(repeat);

    // update the preferences
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        // commit writes synchronously, so the new mode is on disk before the method returns.
        editor.commit();
      } // if
    } // if

    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    } // if
  } // method

  /**
   * OFF shows the plain icon in the secondary colour. ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the primary colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeat) {
    final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      int c;
      switch (repeat) {
      case OFF:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        c = secondaryColor;
        break;
      case ONE_TRACK:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        c = primaryColor;
        break;
      case ALL_TRACKS:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(AttrResolver.resolveColor(this, R.attr.colorPrimary));
        c = primaryColor;
        break;
      default:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      } // switch
      repeatIcon.setColorFilter(c, PorterDuff.Mode.SRC_IN);
    } // if
  } // method

  /**
   * Works like getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode sm;

    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      sm = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } // if
    else {
      sm = null;
    } // else
    // if none is set, use the default
    if (sm == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      } // if
      if (audioService != null) {
        return audioService.getShuffleMode();
      } // if
      sm = Playlist.ShuffleMode.SEQUENTIAL;
    } // if

    return sm;
  } // method

  /**
   * Switching to SHUFFLE reorders this playlist and, when the service holds one, the service's
   * playlist too. Switching back only changes the mode field.
   */
  private void setShuffleMode(
    Playlist.ShuffleMode shuffle, String toastMsg
  ) {
    // update the playlist
    if (playlist != null) {
      playlist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      } // if
    } // if
    // update the audio service
    final Playlist asPlaylist =
      (audioService != null ? audioService.getPlaylist() : null);
    if (asPlaylist != null) {
      asPlaylist.shuffleMode = shuffle;
      if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is reshuffled only when there is no local playlist or isSameOrder
        // returns false for it, so a list that is one object with this playlist is not shuffled
        // twice.
        if (playlist == null ? true : !asPlaylist.isSameOrder(playlist)) {
          asPlaylist.shuffle();
        } // if
      } // if
    } // if

    // update the indicator icon
    updateShuffleIcon(shuffle);

    // update the preferences
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        editor.commit();
      } // if
    } // if

    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    } // if
  } // method

  private void updateShuffleIcon(
    Playlist.ShuffleMode shuffle
  ) {
    final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      int c;
      switch (shuffle) {
      case SEQUENTIAL:
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        c = secondaryColor;
        break;
      // SHUFFLE keeps the current drawable and only changes the tint to the primary colour.
      case SHUFFLE:
        c = primaryColor;
        break;
      default:
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      } // switch
      shuffleIcon.setColorFilter(c, PorterDuff.Mode.SRC_IN);
    } // if
  } // method

  /**
   * Control the seek bar
   */
  private void refreshPlaybackUi() {
    // Looks up the seek bar again each call. If the service is playing this playlist, the bar,
    // time texts, title and buttons follow the service. Otherwise everything is reset to the
    // no_track state.
    seekBar =
      (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {

        if (audioService != null && isPlayingCurrentPlaylist()) {
          seekBar.setEnabled(true);

          // if an item has been enqueued
          if (audioService.hasTrack()) {
            // set the total time
            seekBar.setMax(audioService.getDuration());

            // The service's title is used when nothing is shown yet or the title still reads
            // no_track; a title from a now-playing broadcast is kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
              // get the title from the service
              setTrackTitle(audioService.getTrackTitle());
            } // if

            // A position of -1 means none is known yet, so the bar and text show 0. A duration of
            // -1 likewise shows "0:00".
            final int pos = audioService.getPosition();
            String posStr;
            if (pos != -1) {
              seekBar.setProgress(pos);
              posStr = TimeFormatter.format(pos);
            } // if
            else {
              seekBar.setProgress(0);
              posStr = "0:00";
            } // else
            setCurrentTime(posStr);

            final int dur = audioService.getDuration();
            String durStr;
            if (dur != -1) {
              durStr = TimeFormatter.format(dur);
            } // if
            else {
              durStr = "0:00";
            } // else
            setTotalTime(durStr);

            // Starts the one-second update loop only while playing; progressRunnable ends it
            // itself once playback stops.
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressRunnable, 1000L);
            } // if
          } // if
          else {
            seekBar.setProgress(0);
          } // else

          // A new listener is attached on each refresh.
          seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              @Override
              public final void onProgressChanged(
                SeekBar seekBar, int progress, boolean fromUser
              ) {
                // Programmatic setProgress calls arrive with fromUser false, so only a drag by the
                // user seeks, and only while the service still plays this list.
                if (fromUser && audioService != null) {
                  // if this service is still playing the selected playlist
                  if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                  } // if
                  setCurrentTime(TimeFormatter.format(progress));
                } // if
              } // method

              @Override
              public final void onStartTrackingTouch(
                SeekBar seekBar
              ) {
              } // method

              @Override
              public final void onStopTrackingTouch(
                SeekBar seekBar
              ) {
              } // method
            }
          );

          // control playback buttons play/pause button
          updatePlayPauseButtons(audioService.isPlaying());
        } // if
        else {
          // The idle state also redraws the rows so none still shows as playing.
          seekBar.setEnabled(false);
          seekBar.setProgress(0);
          updatePlayPauseButtons(false);
          final String posStr = "0:00";
          setCurrentTime(posStr);
          final String durStr = "0:00";
          setTotalTime(durStr);
          setTrackTitle(getString(R.string.no_track));

          stopBlinking();

          final RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          } // if
        } // else
    } // if
  } // method

  /**
   * Unlike refreshPlaybackUi, the bar is only looked up when the field is null.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    } // if
    if (seekBar != null) {
      seekBar.setProgress(0);
    } // if
    setCurrentTime("0:00");
  } // method

  /**
   * The playlist is passed to the manager through setCurrentPlaylist before the service starts;
   * the intent only names the JSON file.
   */
  private void savePlaylist() {
    Intent i =
      new Intent(
        "com.lorlavio.tflow.Audio586398.PlaylistManager.action.SAVE",
        null, this, Audio586398_PlaylistManager.class
      );
    i.putExtra(
      "com.lorlavio.tflow.PlaylistManager.extra.FILENAME",
      "Audio586398_playlist.json"
    );
    // set the current playlist
    Audio586398_PlaylistManager.setCurrentPlaylist(playlist);
    // start the intent to save the playlist
    startService(i);
  } // method

  /**
   * Calls stop() on the controller and then forces the time text visible. The Preparing, Stopped
   * and Playing states use this path; the Paused state and the service-connected path call start()
   * on the controller directly instead.
   */
  private void stopBlinking() {
    // Only acts once the time view has been looked up, since there is nothing to restore before
    // that.
    if (blinkHandler != null && currentTimeView != null) {
      blinkHandler.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    } // if
  } // method

  /**
   * The gate used by the buttons, the receivers and the seek bar: a service reference is held and
   * this playlist matches the service's.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (
      audioService != null
      && playlist != null
      && playlist.matches(audioService.getPlaylist())
    );
  } // method

  /**
   * A playing flag is forced to false unless the service plays this playlist, so another list's
   * playback still shows the play button here. When both buttons exist, exactly one of them is
   * visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    if (playing && isPlayingCurrentPlaylist()) {
      playing = true;
    } // if
    else {
      playing = false;
    } // else

    // control playback buttons play/pause button
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    } // if
    if (playButton != null) {
      playButton.setVisibility(
        playing ? View.GONE : View.VISIBLE
      );
    } // if

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    } // if
    if (pauseButton != null) {
      pauseButton.setVisibility(
        playing ? View.VISIBLE : View.GONE
      );
    } // if
  } // method

  /**
   * -1 means the colour is taken from the text colour of the toolbar theme attribute. If that
   * attribute is missing, the previous primaryColor is kept.
   */
  private void applyThemeColors(int color) {
    // extract the attribute from the current active theme
    if (color == -1) {
      int resId =
        AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        color =
          AttrResolver.getTextColor(
            AttrResolver.obtainTheme(
              this, resId
            )
          );
        primaryColor = color;
      } // if
    } // if
    else {
      primaryColor = color;
    } // else
    // The secondary colour starts equal to the primary, and is replaced by the theme's secondary
    // text colour derived from the primary when the theme is available.
    secondaryColor =
      primaryColor;

    int resId =
      AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      secondaryColor =
        AttrResolver.getSecondaryTextColor(AttrResolver.obtainTheme(this, resId), primaryColor);
    } // if

    ImageView iv;

    // Transport buttons and texts take the primary colour, and the shuffle and repeat icons take
    // the secondary one. The updateShuffleIcon and updateRepeatIcon methods tint them again later.
    iv = (ImageView) findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    } // if

    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    } // if

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    } // if

    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    } // if

    iv = (ImageView) findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    } // if

    iv = (ImageView) findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    } // if

    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    } // if

    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    } // if

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    } // if
  } // method

  /**
   * False for a null uri and for the uri stored in lastBadHtml; any other uri counts as changed.
   */
  private boolean hasChangedHtml(String html) {
    return (
      html != null && !html.equals(lastBadHtml)
    );
  } // method

  /**
   * Called from the cache task's background thread. It reads the service field once, so the null
   * check and the getPath call use the same reference.
   */
  private boolean isCachedFilePresent(String path) {
    final AudioCacheService cache = audioCacheService;
    return (
      cache != null
      && path != null
      && path.length() > 0
      && new File(cache.getPath(path)).exists()
    );
  } // method

  /**
   * When the menu is not there yet, the flag defers the animation, and onCreateOptionsMenu starts
   * it once the refresh item exists.
   */
  private void startRefreshAnimation() {
    // remember to animate once the menu is ready
    progressWhenReady = (refreshItem == null);

    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    } // if
  } // method

  /**
   * The deferred flag is cleared as well, so a menu created later does not start the animation.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    } // if

    progressWhenReady = false;
  } // method

  /**
   * Asks the manager to load the saved JSON, accepting a copy no older than the given age.
   * onCreate passes 86400000 ms (24 hours) unless track info was showing. The result arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent i =
      new Intent(
        "com.lorlavio.tflow.Audio586398.PlaylistManager.action.LOAD",
        null, this, Audio586398_PlaylistManager.class
      );
    i.putExtra(
      "com.lorlavio.tflow.PlaylistManager.extra.FILENAME",
      "Audio586398_playlist.json"
    );
    i.putExtra("com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(i);
  } // method

  /**
   * Starts an expansion of the resource arrays. A new playlist with the fixed key, the stored
   * modes and this class's name as id is set as current, and the manager is asked to save the
   * result under the same file name.
   */
  private void expandPlaylist() {
    Intent i =
      new Intent(
        "com.lorlavio.tflow.Audio586398.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio586398_PlaylistManager.class
      );
    final Playlist.PlaylistBuilder pb =
      new Playlist.PlaylistBuilder(this);
    pb.key = "Audio586398/playlist_1025188_869760_586398";
    pb.loadMode = Playlist.LoadMode.AUTOMATIC;
    pb.shuffleMode = getShuffleMode();
    pb.repeatMode = getRepeatMode();
    pb.id = getClass().getName();
    // The seed playlist is set on the manager before the service starts.
    Audio586398_PlaylistManager.setCurrentPlaylist(pb.build());
    i.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio586398_track_files);
    i.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio586398_track_titles);
    i.putExtra("com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio586398_track_descriptions);
    i.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio586398_track_types);
    i.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", "Audio586398_playlist.json");
    i.putExtra("com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);
    // The animation runs until the manager broadcasts PLAYLIST_EXPANDED or an ERROR_EXPANDING
    // status.
    startRefreshAnimation();
  } // method

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist. It then syncs cache
   * records, restores the saved scroll row and consumes any auto-play request.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    } // if
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio586398)
      );
    } // if
    else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      } // if
    } // else
    startCacheSync();

    // restore the previous scroll position
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    // listIndex is written by savePlaybackState; 0 is used when nothing is stored.
    if (prefs != null) {
      final int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      } // if
    } // if

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean same = playlist.matches(audioService.getPlaylist());
        // && binds tighter than ||, so this plays when the service is stopped, or when it is
        // paused on a different list. For example, a service paused on this same playlist is left
        // alone.
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(autoPlayTrack);
        } // if
        autoPlayTrack = -1;
      } // if
      else {
        // With no explicit index and no pending request there is nothing to start.
        if (!autoPlayPending) {
          return;
        } // if
        final boolean same = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !same) {
          playTrack(0);
        } // if
      } // else
      autoPlayPending = false;
    } // if
  } // method

  /**
   * Gives pl to the service. When the service already holds a different but matching list, it
   * first moves pl's current index to the track the service is playing. A service list that
   * matches neither keeps playing and pl is not handed over.
   */
  private void applyPlaylistToService(Playlist pl) {
    if (audioService != null && pl != null) {
      final Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.logState();
        // Callers assign the new list to the playlist field first, so this compares the service's
        // list with the same list as pl.
        if (!current.isSame(playlist)) {
          if (!current.matches(pl)) {
            return;
          } // if
          // carry the playing track over to the new playlist
          int index = current.currentIndex();
          // The service's own index is trusted only if it points at the item actually playing.
          // Otherwise the item is searched for in pl, first by item, then by uri. For example, a
          // track moving from row 3 to row 5 ends with index 5.
          if (index == -1 || !AudioItem.areSame(current.itemAt(index), audioService.getCurrentItem())) {
            final AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = pl.indexOf(item);
              if (index == -1) {
                index = pl.indexOfUri(item.uri);
              } // if
            } // if
            else {
              index = -1;
            } // else
          } // if
          // An index of -1, or one out of range, leaves pl's current index as it was.
          if (pl.isValidIndex(index)) {
            pl.setCurrentIndex(index);
          } // if
        } // if
        // pl also takes the service's playback state, so its rows show the state of the running
        // track.
        pl.playbackState = audioService.getPlaybackState();
      } // if
      audioService.setPlaylist(pl);
      audioService.startIndex = 0;
    } // if
  } // method

  /**
   * Records the first fully visible row, using 0 when none is, plus the playlist's playback state
   * name and current index, in this activity's own preferences.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index =
        layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      } // if

      final SharedPreferences prefs =
        getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor =
          prefs.edit();
        if (editor != null) {
          // save the playlist scroll state
          editor.putInt("listIndex", index);

          // save the player state
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          } // if

          editor.commit();
        } // if
      } // if
    } // if
  } // method

  /**
   * Builds for example "Title (Artist, Album, Year)", with each part present only if non-empty. A
   * stream gets its uri appended after a space. With no title, the uri alone is used. The text
   * goes through the listening_to string; an empty text gives an empty result.
   */
  private String describeItem(final AudioItem item1) {
    String listeningTo = "";
    if (item1 != null) {
      String s1 =
        item1.title;
      if (s1 != null && s1.length() > 0) {
        String s2 = item1.artist;
        String s3 = item1.album;
        String s4 = item1.year;
        boolean a = (s2 != null && s2.length() > 0);
        boolean b = (s3 != null && s3.length() > 0);
        boolean c = (s4 != null && s4.length() > 0);
        // describe the song using whatever details are present
        if (a || b || c) {
          s1 += " (";
          // Commas go only between parts that are present: artist and year without an album give
          // "Title (Artist, Year)", and a year alone gives "Title (Year)".
          if (a) {
            s1 += s2;
            if (b) {
              s1 += ", " + s3;
            } // if
            if (c) {
              s1 += ", " + s4;
            } // if
          } // if
          else if (b) {
            s1 += s3;
            if (c) {
              s1 += ", " + s4;
            } // if
          } // else if
          else if (c) {
            s1 += s4;
          } // else if
          s1 += ")";
        } // if
        // if the item is also a stream, append its URL
        if (item1.isStream()) {
          if (s1.length() > 0) {
            s1 += " ";
          } // if
          s1 += item1.uri;
        } // if
        listeningTo = s1;
      } // if
      else if (item1.uri != null && item1.uri.length() > 0) {
        // Without a title the uri alone is used, with no stream suffix; a missing uri gives an
        // empty result.
        listeningTo = item1.uri;
      } // else if
    } // if
    return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
  } // method

  /**
   * Before API 23 (Build.VERSION_CODES.M) there is no runtime check for this, so it is treated as
   * granted.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    } // if
    return (canWrite);
  } // method

  // --- device state

  private boolean hasPhoneService() {
    // A missing TelephonyManager counts as having a phone; only a phone type of PHONE_TYPE_NONE
    // counts as no phone.
    TelephonyManager tm =
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (
      tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
    );
  } // method

  /**
   * Reuses one Toast, changing its text each time; null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      } // if
      if (toast != null) {
        toast.setText(message);
        toast.show();
      } // if
    } // if
  } // method

  private void setTrackTitle(String title) {
    // The text is stored even when the view is missing, so it is saved and compared later.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    } // if
    if (titleView != null) {
      titleView.setText(title);
    } // if
  } // method

  /**
   * Both time setters look up their views lazily; a missing view is ignored.
   */
  private void setCurrentTime(String str) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    } // if
    if (currentTimeView != null) {
      currentTimeView.setText(str);
    } // if
  } // method

  private void setTotalTime(String str) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    } // if
    if (totalTimeView != null) {
      totalTimeView.setText(str);
    } // if
  } // method

  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and a
   * phone for the ringtone type. Then it hands the item, its folder and the type to
   * SetRingtoneService. Each failed check shows its own toast.
   */
  private void setRingtone(final int trackId, final int ringtoneType) {
    // make sure external storage is in fact available
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackId)) {
          item = playlist.itemAt(trackId);
        } // if
        else {
          item = null;
        } // else

        if (item != null) {
          // a live stream cannot be used as a sound
          if (item.source.isLive()) {
            Toast.makeText(
              this,
              getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG
            ).show();
          } // if
          else {
            // ringtones need a phone
            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              // Only the ringtone type needs telephony; notification and alarm sounds are still
              // allowed on such devices.
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } // if
            else {
              // let a background service set the sound
              final Intent i = new Intent(this, SetRingtoneService.class);
              i.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_ITEM", item);
              i.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              i.putExtra("com.lorlavio.tflow.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(i);
            } // else
          } // else
        } // if
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } // else
      } // if
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } // else
    } // if
    // if external storage is not in its standard "mounted" state, inform the user
    else {
      Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG
      ).show();
    } // else
  } // method

  /**
   * Maps the RingtoneManager types 1, 2 and 4 to display names; any other value throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeName(final int ringtoneType) {
    int resId;
    switch (ringtoneType) {
    default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    case 1:
      resId = R.string.ringtone;
      break;
    case 2:
      resId = R.string.notification_sound;
      break;
    case 4:
      resId = R.string.alarm_sound;
      break;
    } // switch
    return (getString(resId));
  } // method

  /**
   * Stores the request, then makes sure storage writing is allowed. If it is refused, a rationale
   * dialog may come first, and the request code returns through onRequestPermissionsResult. If it
   * is granted, the sound is set now, with request code 3 mapped to type 4.
   */
  private void requestWriteAndApply(final int requestCode, final int trackId) {
    final String writeFileStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
    this.pendingPermRequest = requestCode;
    this.pendingPermTrack = trackId;
    if (ContextCompat.checkSelfPermission(this, writeFileStoragePermission) != 0) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeFileStoragePermission)) {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int id) {
              switch (id) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the stored request code, so onRequestPermissionsResult sees the same 1, 2
                // or 3 as a direct request would.
                ActivityCompat.requestPermissions(
                  Audio586398.this,
                  new String[] { writeFileStoragePermission },
                  pendingPermRequest
                );
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                clearRequestCode();
                break;

              default:
                clearRequestCode();
                break;
              } // switch
            } // method
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
              clearRequestCode();
            } // method
          }
        );
        return;
      } // if

      // No explanation needed, we can request the permission.
      ActivityCompat.requestPermissions(
        this,
        new String[] { writeFileStoragePermission },
        requestCode
      );
      return;
    } // if

    // if we get here, we can set the sound
    switch (requestCode) {
    case 1:
      setRingtone(trackId, 1);
      break;
    case 2:
      setRingtone(trackId, 2);
      break;
    case 3:
      setRingtone(trackId, 4);
      break;
    default: break;
    } // switch

    // Cleared only on this granted path; the asking paths clear it in their callbacks.
    clearRequestCode();
  } // method

  /**
   * Returns both pending fields to -1, meaning nothing is waiting.
   */
  private void clearRequestCode() {
    pendingPermRequest = -1;
    pendingPermTrack = -1;
  } // method

  /**
   * Stores the request and asks the user to allow writing system settings. OK opens the system
   * screen for this package with request code 50, which onActivityResult picks up. Cancel or
   * dismissal drops the request.
   */
  private void requestWriteSettingsPermission(
    final int requestCode, final int trackId
  ) {
    this.pendingPermRequest = requestCode;
    this.pendingPermTrack = trackId;
    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(final DialogInterface dialog, final int id) {
          switch (id) {
          case DialogInterface.BUTTON_POSITIVE:
            // the system settings screen grants this permission
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.lorlavio.tflow"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            clearRequestCode();
            break;

          default:
            clearRequestCode();
            break;
          } // switch
        } // method
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(final DialogInterface dialogInterface) {
          clearRequestCode();
        } // method
      }
    );
  } // method

  private void showConfirmDialog(
    final String message,
    final DialogInterface.OnClickListener yesNoOnClickListener,
    final DialogInterface.OnCancelListener onCancelListener
  ) {
    // The same listener serves both buttons and tells them apart by the which argument it
    // receives.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, yesNoOnClickListener)
        .setNegativeButton(android.R.string.cancel, yesNoOnClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  } // method

  /**
   * Returns "audio_event".
   */
  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  } // method

  // --- cache state task

  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /** Brings the rows' cache records in line with the files and the player, off the main thread. */
  private void startCacheSync() {
    // Cancels the previous run and starts a new one each time, since an AsyncTask can run only
    // once. At most one task is held in metadataTask.
    if (metadataTask != null)
      metadataTask.cancel(true);
    metadataTask = new PlaylistCacheTask();
    metadataTask.activity = this;
    metadataTask.execute();
  }

  /**
   * For each row the cache tracks, it drops the pin of a pinned row whose file is gone, and pins a
   * downloaded row whose file exists or else resets it to NONE. It returns whether any record
   * changed.
   */
  final class PlaylistCacheTask extends AsyncTask {

    /**
     * The owning activity, set before execute; its fields are read from the background thread.
     */
    Audio586398 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      final AudioCacheService cache = activity.audioCacheService;
      if (activity.playlist != null && cache != null) {
        // File checks only count when canUseCache reports true; otherwise pinned rows lose their
        // pin and downloaded rows fall back to NONE.
        final boolean cacheAvailable = NetworkState.canUseCache();
        final boolean onWifi = NetworkState.isWifi();
        if (activity.audioService != null) {
          // The extra steps need the player, so a run without a service only reconciles pins.
          final boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another list, cur is AudioItem.empty(), and isCurrent is only
          // acted on together with isCurrentPlaylist.
          final AudioItem cur = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int len = activity.playlist.size();
          // The loop checks isCancelled on every row, so a newer sync stops this one early.
          for (int i = 0; i < len && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.itemAt(i);
            if (item != null) {
              final String key = item.uri;
              final boolean isCurrent = item.matches(cur);
              if (cache.isTracked(key)) {
                final CacheItem ci = cache.getItem(key);
                if (ci.pinned) {
                  // the cached file has gone missing
                  if (!(cacheAvailable && activity.isCachedFilePresent(ci.path))) {
                    cache.setItemFlag(key, false);
                    changed = true;
                  } // if
                } // if
                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheAvailable && activity.isCachedFilePresent(ci.path)) {
                    cache.setItemFlag(key, true);
                  } // if
                  else {
                    cache.setItemStatus(key, CacheItem.CacheState.NONE);
                  } // else
                  changed = true;
                } // else if

                final CacheItem.CacheState state = ci.state;
                // On wifi, queued rows are sent to the download queue unless they are live or not
                // downloadable. Rows still marked PLAYING or STREAMING that are not the service's
                // current track become STOPPED.
                if (onWifi && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    cache.queueDownload(item.uri);
                  } // if
                } // if
                else if (
                  (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!isCurrentPlaylist || !isCurrent)
                ) {
                  cache.setItemStatus(key, CacheItem.CacheState.STOPPED);
                  changed = true;
                } // else if
              } // if

              // mirror the player state on the current track
              if (isCurrentPlaylist && isCurrent) {
                // The current track's record mirrors the player: STREAMING or PLAYING while
                // playing, PAUSED while paused.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cache.setItemStatus(key, CacheItem.CacheState.STREAMING);
                  } // if
                  else {
                    cache.setItemStatus(key, CacheItem.CacheState.PLAYING);
                  } // else
                  changed = true;
                } // if
                else if (activity.audioService.isPaused()) {
                  cache.setItemStatus(key, CacheItem.CacheState.PAUSED);
                  changed = true;
                } // else if
              } // if
            } // if
          } // for
        } // if
        else {
          final int len = activity.playlist.size();
          for (int i = 0; i < len && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.itemAt(i);
            if (item != null) {
              final String key = item.uri;
              if (cache.isTracked(key)) {
                final CacheItem ci = cache.getItem(key);
                if (ci.pinned) {
                  if (!(cacheAvailable && activity.isCachedFilePresent(ci.path))) {
                    cache.setItemFlag(key, false);
                    changed = true;
                  } // if
                } // if
                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheAvailable && activity.isCachedFilePresent(ci.path)) {
                    cache.setItemFlag(key, true);
                  } // if
                  else {
                    cache.setItemStatus(key, CacheItem.CacheState.NONE);
                  } // else
                  changed = true;
                } // else if
              } // if
            } // if
          } // for
        } // else
      } // if
      // The flag tells onPostExecute whether the rows need redrawing.
      return Boolean.valueOf(changed);
    } // method

    @Override
    protected final void onPostExecute(Object result) {
      final Boolean changed = (Boolean) result;
      // Redraws only when this run was not cancelled, something changed and the list view exists.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        } // if
      } // if
    } // method

    @Override
    protected final void onCancelled() {
    } // method
  } // class

} // class
