package com.lorlavio.tflow;

/** The audio cache as its clients see it (AudioCacheService implements it). */
public interface AudioCacheApi
{
    /** Told of each change of a track's cache record. */
    interface AudioCacheListener
    {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    void setProgress2(String uri, int percent);

    void setItemStatus(String uri, CacheItem.CacheState state);

    void setItemFlag(String uri, boolean flag);

    /** Merges a legacy cache file into the current one, then deletes it. */
    void preloadFile(String filename);

    void setCurrentFile(String filename);

    boolean queueDownload(String uri);

    void cancelDownload(String uri);

    boolean isCached(String uri);

    String getPath(String uri);
}
