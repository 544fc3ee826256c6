package com.lorlavio.tflow;

/** What the audio cache knows of one track, by its location (uri). */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** True while a downloaded file is kept for offline play. */
    public boolean pinned;
    /** The downloaded file's name in the cache directory, or "". */
    public String path = "";
    /** Playback progress, in percent. */
    public int progress;

    /** What an unknown track reads as. */
    public static CacheItem empty()
    {
        return EMPTY;
    }

    CacheItem copy()
    {
        CacheItem copy = new CacheItem();
        copy.state = state;
        copy.pinned = pinned;
        copy.path = path;
        copy.progress = progress;
        return copy;
    }
}
