/*
 * Stand-in for the remote audio server that the playlists name, on this machine (localhost):
 * - GET /files/<path>  serves stubs/server/files/<path> (audio/mpeg); an unknown path is a 404 HTML page.
 * - GET /              an HTML index page (200), as a captive portal would answer.
 * - GET /large         16 MiB of audio/mpeg at about 4 MiB/s, long enough to cancel mid-download.
 * - GET /live          a live MP3 stream (files/live_loop.mp3 looped at its bitrate), to each listener.
 * - GET /7.html        the live stream's status page, SHOUTcast v1 style, from what it is serving:
 *                      current listeners, online, peak, limit, unique listeners, bitrate, song title.
 * Start: java stubs/server/StandInServer.java [port, default 18080]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer
{
    static final int BITRATE_KBPS = 16;
    static final int MAX_LISTENERS = 32;
    static final Path FILES = Paths.get(System.getProperty("files", "stubs/server/files"));

    static final AtomicInteger listeners = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> unique = ConcurrentHashMap.newKeySet();
    static volatile int loop = 1;

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("stand-in server on http://localhost:" + port);
    }

    static void handle(HttpExchange x) throws IOException
    {
        String path = x.getRequestURI().getPath();
        try
        {
            if (path.equals("/"))
                html(x, 200, "<html><body><h1>Stand-in server</h1><p>Files are under /files/.</p></body></html>");
            else if (path.equals("/live"))
                live(x);
            else if (path.equals("/7.html"))
                html(x, 200, "<html><body>" + listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + ","
                        + unique.size() + "," + BITRATE_KBPS + ",Tone Loop " + loop + "</body></html>");
            else if (path.equals("/large"))
                large(x);
            else
            {
                Path file = FILES.resolve(path.replaceFirst("^/files/", "")).normalize();
                if (path.startsWith("/files/") && file.startsWith(FILES) && Files.isRegularFile(file))
                {
                    byte[] body = Files.readAllBytes(file);
                    x.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    x.sendResponseHeaders(200, body.length);
                    x.getResponseBody().write(body);
                }
                else
                    html(x, 404, "<html><body><h1>404 Not Found</h1><p>" + path + "</p></body></html>");
            }
        }
        catch (IOException e)
        {
            // the client went away
        }
        finally
        {
            x.close();
        }
    }

    static void html(HttpExchange x, int code, String page) throws IOException
    {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
    }

    static void large(HttpExchange x) throws IOException
    {
        byte[] chunk = new byte[256 * 1024];
        x.getResponseHeaders().set("Content-Type", "audio/mpeg");
        x.sendResponseHeaders(200, 64L * chunk.length);
        OutputStream out = x.getResponseBody();
        for (int i = 0; i < 64; i++)
        {
            out.write(chunk);
            out.flush();
            pause(60);
        }
    }

    /** Streams the loop at its bitrate until the listener leaves; each pass is a new "song". */
    static void live(HttpExchange x) throws IOException
    {
        if (listeners.get() >= MAX_LISTENERS)
        {
            html(x, 503, "<html><body>Stream full</body></html>");
            return;
        }
        byte[] loopBytes = Files.readAllBytes(FILES.resolve("live_loop.mp3"));
        int now = listeners.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        unique.add(x.getRemoteAddress().getAddress().getHostAddress() + " " + x.getRequestHeaders().getFirst("User-Agent"));
        try
        {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            x.sendResponseHeaders(200, 0);
            OutputStream out = x.getResponseBody();
            int bytesPerSecond = BITRATE_KBPS * 1000 / 8;
            while (true)
            {
                for (int at = 0; at < loopBytes.length; at += bytesPerSecond / 4)
                {
                    out.write(loopBytes, at, Math.min(bytesPerSecond / 4, loopBytes.length - at));
                    out.flush();
                    pause(250);
                }
                loop++;
            }
        }
        finally
        {
            listeners.decrementAndGet();
        }
    }

    static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
