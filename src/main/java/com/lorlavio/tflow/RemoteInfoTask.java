/*
 * Only the first URI is read. The HTTP stream and its declared length go to TrackInfo.read, and
 * the result, null on failure, goes to the listener.
 */
package com.lorlavio.tflow;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the tags of a remote audio file from the start of its download (or its end, for ID3v1). */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            try (InputStream in = connection.getInputStream())
            {
                // getContentLength gives -1 when the server sends no length.
                TrackInfo info = TrackInfo.read(in, connection.getContentLength());
                status = TrackInfoStatus.SUCCESS;
                return info;
            }
            finally
            {
                // try-with-resources has already closed the stream when this finally block runs,
                // and then the connection is released.
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // On failure the status becomes NOT_AVAILABLE and null is returned; the listener is
            // still called, with null.
            Log.w("RemoteInfoTask", "cannot read " + uris[0], e);
            fail(TrackInfoError.NOT_AVAILABLE);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfo(info);
    }
}
