package com.lorlavio.tflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception
    {
        // Runs before any test, so /live and /files are being served when the tasks connect.
        StandInServerProcess.ensureRunning();
    }

    /** Waits on the main thread until the task has delivered. */
    private static <T> T await(AsyncTask<?, ?, ?> task, AtomicReference<T> result, boolean[] delivered) throws Exception
    {
        // At most 500 passes of 20 ms, about 10 s; idling runs the result the task posted to the
        // main thread, which is where the listener sets the flag.
        for (int i = 0; i < 500 && !delivered[0]; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("not delivered", delivered[0]);
        return result.get();
    }

    private Object[] stream(String uri) throws Exception
    {
        AtomicReference<TrackInfo2> info = new AtomicReference<>();
        // Holds the page and code passed to onError; both stay null if only stream info arrives.
        Object[] error = new Object[2];
        boolean[] delivered = {false};
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener()
        {
            @Override
            public void onStreamInfo(TrackInfo2 result)
            {
                info.set(result);
                delivered[0] = true;
            }

            @Override
            public void onError(String page, int code)
            {
                error[0] = page;
                error[1] = code;
                delivered[0] = true;
            }
        });
        task.execute(uri);
        await(task, info, delivered);
        // Returns [info, page, code] so each test can check whichever side the task reported.
        return new Object[] {info.get(), error[0], error[1]};
    }

    @Test
    public void aLiveStreamsStatusGivesItsListenersAndTitle() throws Exception
    {
        // Holding a listener connection open and reading its first bytes makes the server count
        // one listener before the status page is fetched.
        try (InputStream listening = new URL(StandInServerProcess.URL + "/live").openStream())
        {
            listening.read(new byte[100]);
            TrackInfo2 info = (TrackInfo2) stream(StandInServerProcess.URL + "/live")[0];
            assertEquals(1, info.online);
            assertTrue(info.currentListeners >= 1);
            // The server's peak is the maximum of every listener count so far, so it can never be
            // below the current one.
            assertTrue(info.peakListeners >= info.currentListeners);
            assertTrue(info.uniqueListeners >= 1);
            assertEquals(32, info.maxListeners);
            assertEquals(16, info.bitrate);
            // The number after the prefix grows with each pass of the loop, so only the prefix is
            // fixed.
            assertTrue(info.getStreamTitle(), info.getStreamTitle().startsWith("Tone Loop "));
        }
    }

    @Test
    public void aServerWithoutAStatusPageGivesAnErrorCodeAndTheStreamsLocation() throws Exception
    {
        // Port 0 lets the system pick a free port; this server's /7.html is an ordinary page with
        // no status values.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/7.html", x ->
        {
            byte[] page = "<html><body>Welcome to our radio</body></html>".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        other.start();
        try
        {
            String uri = "http://localhost:" + other.getAddress().getPort() + "/stream";
            Object[] notStatus = stream(uri);
            assertSame(TrackInfo2.empty(), notStatus[0]);
            // The error names the stream URI as its page.
            assertEquals(uri, notStatus[1]);
            assertEquals(StreamInfoTask.ERROR_NOT_A_STATUS_PAGE, notStatus[2]);

            // With no context left for /7.html, HttpServer answers 404, so the second run reports
            // that no status page exists.
            other.removeContext("/7.html");
            assertEquals(StreamInfoTask.ERROR_NO_STATUS_PAGE, stream(uri)[2]);
        }
        finally
        {
            other.stop(0);
        }
    }

    @Test
    public void bundledAndRemoteFilesGiveTheirTagsAndAnUntaggedFileNone() throws Exception
    {
        AtomicReference<TrackInfo> info = new AtomicReference<>();
        boolean[] delivered = {false};
        // One listener serves all three tasks; delivered is reset before each so await waits for
        // the new result.
        TrackInfoListener listener = result ->
        {
            info.set(result);
            delivered[0] = true;
        };

        AssetInfoTask asset = new AssetInfoTask(listener);
        asset.execute(context.getAssets().openFd("Audio586388/playlist_1025188_869760_586388/low_tone.mp3"));
        TrackInfo tags = await(asset, info, delivered);
        assertEquals("Low Tone 1", tags.title);
        assertEquals("TFlow Tones", tags.artist);
        assertEquals("Tone Album 586388", tags.album);
        assertEquals("2024", tags.year);

        delivered[0] = false;
        RemoteInfoTask remote = new RemoteInfoTask(listener);
        remote.execute(StandInServerProcess.URL + "/files/Audio586389/remote_chime.mp3");
        tags = await(remote, info, delivered);
        assertEquals("Remote Chime 2", tags.title);
        assertEquals("TFlow Server", tags.artist);
        assertEquals("Chimes", tags.album);
        assertEquals("2023", tags.year);

        delivered[0] = false;
        remote = new RemoteInfoTask(listener);
        remote.execute(StandInServerProcess.URL + "/files/untagged.mp3");
        // A file without tags delivers null rather than an empty TrackInfo.
        assertNull(await(remote, info, delivered));

        // An ID3v2.2 tag has three-letter frame ids and six-byte frame headers.
        byte[] v22 = {'I', 'D', '3', 2, 0, 0, 0, 0, 0, 13, 'T', 'T', '2', 0, 0, 4, 0, 'O', 'l', 'd', 0, 0, 0};
        // Header: ID3, version 2.0, flags 0 and syncsafe size 13; the frame is TT2, a three-byte
        // size of 4, then encoding byte 0 and "Old". That makes 3 + 3 + 4 = 10 bytes, plus 3 bytes
        // of padding for 13.
        assertEquals("Old", TrackInfo.read(new ByteArrayInputStream(v22), -1).title);
    }
}
