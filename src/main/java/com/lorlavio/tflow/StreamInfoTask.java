package com.lorlavio.tflow;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page (http://host:port/7.html, SHOUTcast
 * v1: current listeners, status, peak, max, unique listeners, bitrate, song title).
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo2>
{
    /** The status page could not be read as one; the stream's location is not asked again. */
    public static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** The network failed; a later lookup may work. */
    public static final int ERROR_NETWORK = -2;
    /** The server has no status page (an HTTP error); the stream's location is not asked again. */
    public static final int ERROR_NO_STATUS_PAGE = -3;

    /**
     * Hears the stream's status on the main thread. A failed lookup gives the stream's location
     * and the error code, then the empty status (TrackInfo2.empty()), as a lookup that found none.
     */
    public interface Listener
    {
        void onStreamInfo(TrackInfo2 info);

        void onError(String uri, int errorCode);
    }

    private final Listener listener;
    private String uri;
    private int errorCode;

    public StreamInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris)
    {
        uri = uris[0];
        try
        {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                if (connection.getResponseCode() / 100 != 2)
                    return failed(ERROR_NO_STATUS_PAGE);
                return parse(read(connection.getInputStream()));
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            Log.w("StreamInfoTask", "no status for " + uri, e);
            return failed(ERROR_NETWORK);
        }
    }

    private TrackInfo2 parse(String page)
    {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return failed(ERROR_NOT_A_STATUS_PAGE);
        try
        {
            TrackInfo2 info = new TrackInfo2(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            status = TrackInfoStatus.SUCCESS;
            return info;
        }
        catch (NumberFormatException e)
        {
            return failed(ERROR_NOT_A_STATUS_PAGE);
        }
    }

    private TrackInfo2 failed(int code)
    {
        errorCode = code;
        if (code != ERROR_NETWORK)
            htmlTag = uri;
        fail(TrackInfoError.NOT_AVAILABLE);
        return null;
    }

    static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536; )
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(TrackInfo2 info)
    {
        if (info == null)
        {
            listener.onError(uri, errorCode);
            info = TrackInfo2.empty();
        }
        listener.onStreamInfo(info);
    }
}
