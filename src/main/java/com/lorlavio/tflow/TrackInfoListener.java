package com.lorlavio.tflow;

/** Hears a file's tags from AssetInfoTask or RemoteInfoTask, on the main thread. */
public interface TrackInfoListener
{
    /** Null when the file has no tags or could not be read. */
    void onTrackInfo(TrackInfo info);
}
