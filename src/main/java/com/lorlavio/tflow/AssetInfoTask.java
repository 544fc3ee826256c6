/*
 * Reads track tags from the first given asset descriptor and passes them to the listener in
 * onPostExecute; after a read failure the listener gets null.
 */
package com.lorlavio.tflow;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of a bundled audio file. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        // Only files[0] is read, and the stream closes when the block ends, whether the read
        // succeeds or fails.
        try (InputStream in = files[0].createInputStream())
        {
            TrackInfo info = TrackInfo.read(in, files[0].getLength());
            status = TrackInfoStatus.SUCCESS;
            return info;
        }
        catch (IOException e)
        {
            Log.w("AssetInfoTask", "cannot read the asset", e);
            // The failure is recorded as CANNOT_READ and null is returned, so the listener is
            // still called.
            fail(TrackInfoError.CANNOT_READ);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfo(info);
    }
}
