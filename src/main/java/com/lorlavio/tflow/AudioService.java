package com.lorlavio.tflow;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with setPlaylist. The screen and the service share that
 * instance: the service moves its current index and follows its order. It is bound by the screens
 * (action START) and commanded through startService with its play, pause, stop, next and previous
 * actions; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String TAG = "AudioService";
    private static final String ACTION = "com.lorlavio.tflow.audio.action.";
    private static final String EXTRA = "com.lorlavio.tflow.extra.";
    private static final String BROADCAST = "com.lorlavio.tflow.broadcast.";
    private static final String CHANNEL = "audio_playback";

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService running;

    /**
     * How many tracks in a row were skipped because they could not be played. Screens reset it
     * when the user starts something; once it reaches the playlist's size, playback stops.
     */
    public int startIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    /** A PLAY for a playlist this service does not hold yet, kept until its manager loads it. */
    private Intent pendingPlay;

    /** Called by a playlist manager, on its worker thread, after a fresh load. */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = running;
        if (service == null || loaded == null)
            return;
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Intent play = service.pendingPlay;
                if (play != null && loaded.id != null && loaded.id.equals(play.getStringExtra(EXTRA + "PLAYLIST_ID")))
                {
                    service.pendingPlay = null;
                    service.setPlaylist(loaded);
                    service.play(play.getIntExtra(EXTRA + "TRACK_INDEX", 0));
                }
            }
        });
    }

    /** Called by a playlist manager, on its worker thread, with the playlist before expansion. */
    public static void onPlaylistExpanded(Playlist oldPlaylist)
    {
        // The expanded playlist reaches the service through its screen's setPlaylist.
        Log.d(TAG, "expanded: " + (oldPlaylist != null ? oldPlaylist.id : null));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (android.os.Build.VERSION.SDK_INT >= 26)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (autoPlay && isPaused())
            resume();
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
            onPlay(intent);
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getNextAction().equals(action))
            skip(playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL));
        else if (getPreviousAction().equals(action))
            skip(playlist != null && playlist.previous());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        running = null;
        release();
        super.onDestroy();
    }

    private void onPlay(Intent intent)
    {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            // Download-then-play for a playlist this service doesn't hold: its manager loads it
            // and reports through onPlaylistLoaded.
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (load == null)
                return;
            pendingPlay = intent;
            try
            {
                load.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                pendingPlay = null;
            }
            return;
        }
        play(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
    }

    /** Plays the track at index, or resumes it when it is the paused one. */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
            return;
        if (!playlist.isValidIndex(index))
            index = 0;
        AudioItem item = playlist.itemAt(index);
        playlist.setCurrentIndex(index);
        if (state == PlaybackState.Paused && item == currentItem)
            resume();
        else
            start(item);
    }

    private void skip(boolean moved)
    {
        if (moved)
            start(playlist.currentItem());
    }

    private void start(AudioItem item)
    {
        release();
        currentItem = item;
        streaming = !item.isAsset();
        setState(PlaybackState.Preparing);
        broadcastText();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else if (cachedFile(item) != null)
            {
                player.setDataSource(cachedFile(item));
                streaming = false;
            }
            else
                player.setDataSource(item.uri);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            Log.w(TAG, "cannot play " + item.uri, e);
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The downloaded copy of a remote track, when the shared cache holds one. */
    private static String cachedFile(AudioItem item)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache == null || !cache.isCached(item.uri))
            return null;
        String path = cache.getPath(item.uri);
        return new java.io.File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp != player)
            return;
        startIndex = 0;
        mp.start();
        setState(PlaybackState.Playing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        startForeground(R.id.audio_playback_notification, notification());
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            start(playlist.currentItem());
        else
            stop();
    }

    /** Reports the error, then moves on to the next track until every track has failed. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.file_cannot_be_played)));
        startIndex++;
        if (playlist != null && startIndex < playlist.size() && playlist.advance(Playlist.AdvanceReason.MANUAL))
            start(playlist.currentItem());
        else
            stop();
        return true;
    }

    private void pause()
    {
        if (isPlaying())
        {
            player.pause();
            setState(PlaybackState.Paused);
            stopForeground(false);
        }
    }

    private void resume()
    {
        player.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_playback_notification, notification());
    }

    private void stop()
    {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastText();
        stopForeground(true);
    }

    private void release()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    /** While playing: the track's title; a tap opens the screen that owns the playlist. */
    private android.app.Notification notification()
    {
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getTrackTitle())
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcastText()
    {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT",
                currentItem != null ? getTrackTitle() : ""));
    }

    private void broadcast(Intent intent)
    {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * The playlist to play from. The track playing now goes on; the next command works on this
     * playlist.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null)
            playlist.playbackState = state;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack()
    {
        return currentItem != null;
    }

    /** Played from the network rather than a local file. */
    public boolean isStreaming()
    {
        return currentItem != null && streaming;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** The playing track's title, or no_track. */
    public String getTrackTitle()
    {
        if (currentItem == null)
            return getString(R.string.no_track);
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** In ms; -1 when unknown. */
    public int getPosition()
    {
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration()
    {
        int duration = player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int ms)
    {
        if (player != null && (isPlaying() || isPaused()))
        {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /** Whether binding may resume a paused track by itself. */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }
}
