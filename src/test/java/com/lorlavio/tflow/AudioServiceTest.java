/*
 * Drives AudioService directly through start commands on the Audio586388 playlist, with
 * ShadowMediaPlayer giving every source a 10000 ms length and a 100 ms preparation delay. Time
 * moves only through idle, which advances the main looper's clock, so preparation, track ends and
 * blink ticks happen when an idle call covers them. setUp records the service's broadcasts, and
 * states and lastText read the state sequence and the latest now-playing text from them. The tests
 * cover play, pause, seek, stop, next and previous under repeat modes, automatic advance, skipping
 * a failing track, loading another playlist through its manager, BlinkController, and playing a
 * cached file.
 */
package com.lorlavio.tflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix joined to names such as TRACK_INDEX, STATE and NOW_PLAYING_TEXT for extras.
     */
    private static final String EXTRA = "com.lorlavio.tflow.extra.";
    /**
     * Prefix of AudioService's broadcast actions, used for the filter and the searches.
     */
    private static final String BROADCAST = "com.lorlavio.tflow.broadcast.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception
    {
        // Clears the broadcast manager singleton, so the anonymous receivers registered by earlier
        // tests are dropped.
        AppHost.freshDevice();
        // Every source lasts 10000 ms and prepares after 100 ms, so idle(200) reaches Playing and
        // idle(10000) reaches a track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(BROADCAST + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        // Kept so tests can check the currentIndex and playbackState the service writes into it.
        playlist = screenPlaylist();
        service.setPlaylist(playlist);
    }

    /** Audio586388's playlist, built as the screen builds it. */
    private Playlist screenPlaylist()
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio586388/playlist_1025188_869760_586388";
        // The screen's class name; the notification's tap must open it.
        builder.id = "com.lorlavio.tflow.Audio586388";
        return builder.fromResources(context, R.array.Audio586388_track_files, R.array.Audio586388_track_titles,
                R.array.Audio586388_track_descriptions, R.array.Audio586388_track_types).build();
    }

    private void command(String action, int index)
    {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends the command without TRACK_INDEX, as for pause, stop, next and
        // previous.
        if (index >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
    }

    private void idle(long ms)
    {
        // Runs every main-looper task due within ms; idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> states()
    {
        List<String> states = new ArrayList<>();
        for (Intent b : broadcasts)
            if (b.getAction().equals(BROADCAST + "STATE_CHANGED"))
                states.add(b.getStringExtra(EXTRA + "STATE"));
        return states;
    }

    private String lastText()
    {
        String text = null;
        for (Intent b : broadcasts)
            if (b.getAction().equals(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"))
                text = b.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
        // Null when no text broadcast came yet.
        return text;
    }

    @Test
    public void playingATrackReachesPlayingAndTellsItsTitle()
    {
        command(service.getPlayAction(), 1);
        // Still Preparing right after the command, since preparation takes 100 ms.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        idle(200);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // Exactly two state broadcasts, in this order.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
        assertEquals("High Tone 1", lastText());
        assertEquals(1, playlist.currentIndex());
        assertEquals(10000, service.getDuration());
        assertTrue(service.hasTrack());
        assertFalse(service.isStreaming());

        // While it plays, its notification's tap opens the screen that owns the playlist.
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals("com.lorlavio.tflow.Audio586388", shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pauseResumeSeekAndStop()
    {
        command(service.getPlayAction(), 0);
        // 1200 ms of play puts the position past zero.
        idle(1200);
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        idle(1000);
        // While paused the position must not move.
        assertEquals(position, service.getPosition());

        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= position);

        service.seekTo(5000);
        idle(0);
        // idle(0) delivered the seek, so its POSITION_CHANGED is the last broadcast.
        Intent seek = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "POSITION_CHANGED", seek.getAction());
        assertEquals(5000, seek.getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertEquals(5000, service.getPosition());

        command(service.getStopAction(), -1);
        idle(0);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("", lastText());
        // After stop the position reads -1 and the now-playing text is empty.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        command(service.getPlayAction(), 3);
        idle(200);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getNextAction(), -1);
        // Track 3 is the last; with repeat off, Next stays on it.
        assertEquals(3, playlist.currentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getNextAction(), -1);
        // With ALL_TRACKS, Next wraps from the last track to 0, and Previous from 0 back to 3,
        // which starts preparing again.
        assertEquals(0, playlist.currentIndex());
        assertEquals("Low Tone 1", service.getTrackTitle());
        command(service.getPreviousAction(), -1);
        assertEquals(3, playlist.currentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
    }

    @Test
    public void theEndOfATrackMovesOnAndTheLastStopsWithRepeatOff()
    {
        command(service.getPlayAction(), 2);
        idle(200);
        // Track 2 ends after 10000 ms and the service moves on to 3.
        idle(10000);
        assertEquals(3, playlist.currentIndex());
        idle(200);
        assertTrue(service.isPlaying());

        idle(10000);
        // The last track's end stops playback with repeat off, leaving the index on 3.
        assertTrue(service.isStopped());
        assertEquals(3, playlist.currentIndex());
    }

    @Test
    public void aTrackThatCannotBePlayedIsReportedAndSkipped()
    {
        String remote = playlist.itemAt(2).uri;
        // Setting this data source now throws IOException, so track 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote), new IOException("unreachable"));
        command(service.getPlayAction(), 2);
        idle(0);

        Intent error = null;
        for (Intent b : broadcasts)
            if (b.getAction().equals(BROADCAST + "ERROR"))
                error = b;
        assertEquals(context.getString(R.string.file_cannot_be_played), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The failure is reported with the file_cannot_be_played text and playback skips to track
        // 3, a stream.
        assertEquals(3, playlist.currentIndex());
        idle(200);
        assertTrue(service.isPlaying());
        assertEquals("Live Tones", service.getTrackTitle());
        assertTrue(service.isStreaming());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThroughItsManagerAndThenPlays()
    {
        // Without a playlist, the play command carries the playlist's id and a PendingIntent that
        // loads it.
        service.setPlaylist(null);
        Intent load = Audio586388_PlaylistManager.createLoadIntent(context, "Audio586388_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "com.lorlavio.tflow.Audio586388")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service fires the load intent instead of playing, and still has no playlist.
        assertEquals(load.getAction(), started.getAction());
        assertNull(service.getPlaylist());

        // Delivering the loaded playlist lets the held play command run on track 1.
        AudioService.onPlaylistLoaded(screenPlaylist());
        idle(200);
        assertTrue(service.isPlaying());
        assertEquals("High Tone 1", service.getTrackTitle());
    }

    @Test
    public void blinkingStartedTwiceKeepsOneBeatAndStopsWhenIdleWithoutHarm()
    {
        final int[] toggles = {0};
        BlinkController blinker = new BlinkController(() -> toggles[0]++);
        // Stopping before any start must do nothing.
        blinker.stop();
        blinker.start();
        blinker.start();
        idle(1200);
        // Three toggles in 1200 ms from two starts: the second start adds no second beat.
        assertEquals(3, toggles[0]);
        blinker.stop();
        idle(2000);
        // After stop no more toggles happen.
        assertEquals(3, toggles[0]);
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile() throws Exception
    {
        String remote = playlist.itemAt(2).uri;
        AudioCacheMap cache = new AudioCacheMap(null);
        // Writes a three-byte file under the cache directory with the name the map assigns to the
        // remote uri, and marks it cached.
        java.io.File file = new java.io.File(cache.getDirectory(), cache.newFileName(remote));
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
        cache.setFileName(remote, file.getName());
        cache.setCached(remote, true);
        // Installs the map as the shared one for audio_cache.dat, so the service finds the file;
        // the finally block removes it again.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try
        {
            command(service.getPlayAction(), 2);
            idle(200);
            assertTrue(service.isPlaying());
            // Played from the file, the track does not count as streaming.
            assertFalse(service.isStreaming());
        }
        finally
        {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }
}
