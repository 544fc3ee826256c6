package com.lorlavio.tflow;

/** A live stream's status, as its server's status page tells it. */
public class TrackInfo2
{
    private static final TrackInfo2 EMPTY = new TrackInfo2("");

    /** Non-zero while the stream is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String streamTitle;

    TrackInfo2(String streamTitle)
    {
        this.streamTitle = streamTitle;
    }

    /** The "no status" marker; callers compare it by reference. */
    public static TrackInfo2 empty()
    {
        return EMPTY;
    }

    /** The song playing now, or "". */
    public String getStreamTitle()
    {
        return streamTitle;
    }
}
