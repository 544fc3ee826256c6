/*
 * Tests each audio screen from start to finish. setUp opens the launcher HomeActivity, taps the
 * row whose class name is com.lorlavio.tflow.Audio followed by the screen number, builds the
 * activity the launcher started, and lets the host settle. Tests act through row taps, control
 * buttons, options and context menu items. They check the screen's views and the AudioService and
 * AudioCacheService instances that the host returns. Every step is followed by host.settle, so
 * that background work and posted messages finish before the assertions run.
 */
package com.lorlavio.tflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The jobs of each audio screen in the build, opened from the launcher as a user opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ScreensTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<>();
        for (String n : Arrays.asList("586388", "586389", "586390", "586391", "586392", "586393", "586394", "586398", "586399", "599574"))
            screens.add(new Object[] {n});
        return screens;
    }

    private final String number;
    /**
     * Gives the tests the application, the running services by class name, and settle, which lets
     * time pass.
     */
    private AppHost host;
    /**
     * Kept so that tests can destroy the screen and open it again, or recreate it.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreensTest(String number)
    {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception
    {
        // A new host for each test, before the screen is opened.
        host = new AppHost();
        open();
    }

    /** The launcher lists the screen; tapping it opens it. */
    private void open() throws Exception
    {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The launcher's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String[] screens = home.getResources().getStringArray(R.array.home_screen_classes);
        // The position is the index of the screen's class name in home_screen_classes. If the name
        // is not in the list, indexOf gives -1.
        list.performItemClick(null, Arrays.asList(screens).indexOf("com.lorlavio.tflow.Audio" + number), 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The class comes from the intent the launcher started, so the test opens whatever the
        // launcher picked, with that intent's extras.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        host.settle(2000);
    }

    private String[] tones()
    {
        // The screen's track_titles array. Row n of the list shows title n.
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(
                "Audio" + number + "_track_titles", "array", screen.getPackageName()));
    }

    private String remoteTitle()
    {
        // The third title, at row 2. The share and download tests use it as the remote file at
        // remote_chime.mp3.
        return tones()[2];
    }

    private AudioService audio()
    {
        return (AudioService) host.service(AudioService.class.getName());
    }

    private AudioCacheService cache()
    {
        return (AudioCacheService) host.service(AudioCacheService.class.getName());
    }

    private RecyclerView list()
    {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) throws Exception
    {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out. The tall
        // screen in Config keeps all four rows laid out.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle(1500);
    }

    private void tap(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        host.settle(1500);
    }

    private void rowAction(int group, int position) throws Exception
    {
        // The item id is the row position and the group id picks the action. onContextItemSelected
        // is called directly, without opening the menu.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle(2000);
    }

    private String rowStatus(int position)
    {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.status)).getText().toString();
    }

    /** What FileDownloader tells the cache service of a download of the shared cache. */
    private void fromDownloader(String event, String uri) throws Exception
    {
        Intent intent = new Intent("com.lorlavio.tflow.FileDownloader.broadcast." + event);
        intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", uri);
        // The shared cache file name, so the cache service treats the event as one of its own
        // downloads.
        intent.putExtra("com.lorlavio.tflow.extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(intent);
        host.settle(500);
    }

    /** Asks for a row's track info and waits for its dialog. */
    private Dialog trackInfo(int position) throws Exception
    {
        rowAction(6, position);
        // Waits in steps of 100 ms while a ProgressDialog is the latest dialog, giving up after 50
        // steps, which is 5000 ms.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++)
            host.settle(100);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theListShowsThePlaylistAndTheNextStartLoadsItsSavedFile() throws Exception
    {
        // The playlist has four rows, and row 2 holds the remote title.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(remoteTitle(), ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(2)).title);

        // The next start reads the saved file, as an edit of it shows.
        controller.pause().stop().destroy();
        host.settle(1000);
        File saved = host.app.getFileStreamPath("Audio" + number + "_playlist.json");
        String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
        // Changes the remote title in the JSON. The reopened screen shows the new title only if it
        // read this file.
        java.nio.file.Files.write(saved.toPath(), json.replace(remoteTitle(), "Remote Chime (saved)").getBytes("UTF-8"));
        open();
        assertEquals("Remote Chime (saved)", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(2)).title);
    }

    @Test
    public void anAssetARemoteFileAndTheLiveStreamPlayFromTheirRowsWithTitleAndTimes() throws Exception
    {
        tapRow(0);
        assertTrue(audio().isPlaying());
        assertEquals(tones()[0], text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(screen.getString(R.string.status_playing),
                ((TextView) list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.status)).getText());

        tapRow(2);
        assertEquals(remoteTitle(), text(R.id.track_title));
        // The remote row streams instead of playing from a file.
        assertTrue(audio().isStreaming());

        tapRow(3);
        // The live row shows the title Live Tones.
        assertEquals("Live Tones", text(R.id.track_title));
        assertTrue(audio().isPlaying());
    }

    @Test
    public void playPauseResumeStopNextPreviousAndSeekFromTheControls() throws Exception
    {
        tap(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(tones()[0], text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        tap(R.id.pause);
        assertTrue(audio().isPaused());
        View time = screen.findViewById(R.id.time_current);
        int blinks = 0;
        // Checks four half-second steps and counts how often the time's visibility changes. Two or
        // more changes count as blinking.
        for (int i = 0; i < 4; i++)
        {
            int before = time.getVisibility();
            host.settle(500);
            blinks += before != time.getVisibility() ? 1 : 0;
        }
        assertTrue("the time blinks while paused", blinks >= 2);

        tap(R.id.play);
        assertTrue(audio().isPlaying());
        // After resume the time shows steadily again.
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(R.id.next);
        assertEquals(tones()[1], text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(tones()[0], text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly at 60000 ms with fromUser set to true, as a drag by the user
        // would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.settle(300);
        assertTrue(audio().getPosition() >= 60000);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle(500);
        assertTrue(audio().isStopped());
        // Stopping resets the shown time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAcrossStarts() throws Exception
    {
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        host.settle(500);

        // Closes the screen and opens it again, so the modes must come from what was saved.
        controller.pause().stop().destroy();
        open();
        // Tapping a row starts playback, so the audio service holds the playlist and its modes.
        tapRow(0);
        Playlist playing = audio().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    }

    @Test
    public void goToCurrentTrackTellsThatNoneIsPlaying() throws Exception
    {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // No track has been played yet, so the screen shows a toast instead of moving the list.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsATaggedFilesTags() throws Exception
    {
        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals(tones()[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("TFlow Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // The tags read from the asset of row 0: title, artist and year.
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatus() throws Exception
    {
        Dialog info = trackInfo(3);
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        // The live row's status text starts with the online label and includes the bit rate.
        assertTrue(status, status.contains("16 kbit/s"));
    }

    @Test
    public void aTrackBecomesTheRingtoneAfterThePermissionsButTheLiveStreamIsRefused() throws Exception
    {
        // The user grants both permissions on their screens.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowAction(3, 1);
        // After this row action on row 1, the default alarm ringtone is set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // The live row, row 3, is refused, and the toast names the notification sound.
        rowAction(2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTracksText() throws Exception
    {
        rowAction(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text has the remote title and ends with that file's URL.
        assertTrue(text, text.contains(remoteTitle()) && text.endsWith(StandInServerProcess.URL + "/files/Audio" + number + "/remote_chime.mp3"));
    }

    @Test
    public void aDownloadIsMarkedPlayedFromItsFileResetAndDeleted() throws Exception
    {
        String uri = StandInServerProcess.URL + "/files/Audio" + number + "/remote_chime.mp3";
        // After this row action, the remote file is cached and its row says downloaded.
        rowAction(12, 2);
        host.settle(1500);
        assertTrue(cache().isCached(uri));
        assertEquals(screen.getString(R.string.status_downloaded), rowStatus(2));

        tapRow(2);
        assertTrue(audio().isPlaying());
        // A cached file plays from disk, so the service does not stream it.
        assertFalse(audio().isStreaming());

        rowAction(18, 2);
        // This row action resets the cache item's progress to 0.
        assertEquals(0, cache().getItem(uri).progress);

        // Gets the path before the delete, so the test can then check that the file is gone.
        String path = cache().getPath(uri);
        rowAction(19, 2);
        host.settle(1000);
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(uri));

        // After this row action, the file is cached again and playing from disk.
        rowAction(11, 2);
        host.settle(2000);
        assertTrue(cache().isCached(uri));
        assertTrue(audio().isPlaying());
        assertFalse(audio().isStreaming());
    }

    @Test
    public void aCancelledDownloadsRowNoLongerSaysDownloading() throws Exception
    {
        String uri = StandInServerProcess.URL + "/files/Audio" + number + "/remote_chime.mp3";
        fromDownloader("DOWNLOADING", uri);
        assertEquals(screen.getString(R.string.status_downloading), rowStatus(2));
        fromDownloader("CANCELLED", uri);
        // The CANCELLED event sets the cache item's state and clears the row's status text.
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(uri).state);
        assertEquals("", rowStatus(2));
    }

    @Test
    public void aDownloadDeletedOutsideTheAppIsNotDownloadedWhenTheScreenOpensAgain() throws Exception
    {
        String uri = StandInServerProcess.URL + "/files/Audio" + number + "/remote_chime.mp3";
        rowAction(12, 2);
        assertTrue(cache().isCached(uri));
        controller.pause().stop().destroy();
        // Deletes the cached file outside the app while the screen is closed.
        assertTrue(new File(cache().getPath(uri)).delete());
        open();
        // On reopening, the cache drops the entry whose file is gone, and the row shows no status.
        assertFalse(cache().isCached(uri));
        assertEquals("", rowStatus(2));
    }

    @Test
    public void aDownloadStaysDownloadedAndPlaysFromItsFileWhenTheScreenOpensOffline() throws Exception
    {
        String uri = StandInServerProcess.URL + "/files/Audio" + number + "/remote_chime.mp3";
        rowAction(12, 2);
        assertTrue(cache().isCached(uri));
        controller.pause().stop().destroy();
        // A null active network leaves the device offline before the screen reopens.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        // Even offline, the entry stays cached and the row plays from the file.
        assertTrue(cache().isCached(uri));
        assertEquals(screen.getString(R.string.status_downloaded), rowStatus(2));
        tapRow(2);
        assertTrue(audio().isPlaying());
        assertFalse(audio().isStreaming());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception
    {
        // Refresh expands the playlist again, and the file it saves is checked after the host
        // settles.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.settle(2000);
        assertTrue(host.app.getFileStreamPath("Audio" + number + "_playlist.json").exists());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void rotationKeepsThePlaylistThePositionAndAnOpenInfoDialog() throws Exception
    {
        tapRow(1);
        trackInfo(0);
        // Recreates the activity as a rotation would. The old instance is gone, so screen is
        // fetched again.
        controller.recreate();
        screen = controller.get();
        host.settle(2000);
        assertEquals(4, list().getAdapter().getItemCount());
        // The audio service keeps row 1 as current across the recreate.
        assertEquals(1, audio().getPlaylist().currentIndex());
        assertEquals(tones()[1], text(R.id.track_title));
        // The info dialog opened before the recreate is showing again, still with row 0's title.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(tones()[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
