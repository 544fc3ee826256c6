package com.lorlavio.tflow;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's records, one CacheItem per track location, kept in a private file (such as
 * audio_cache.dat). Changes reach audioCacheListener. Threads share it, so every access is
 * synchronized.
 */
public class AudioCacheMap
{
    /** Told when the map deletes a downloaded file that a merge replaced. */
    public interface FileDeleteListener
    {
        void onFileDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int VERSION = 1;

    public volatile AudioCacheApi.AudioCacheListener audioCacheListener;
    public volatile FileDeleteListener fileDeleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener fileDeleteListener)
    {
        this.fileDeleteListener = fileDeleteListener;
    }

    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
            items.put(uri, item = new CacheItem());
        return item;
    }

    private void changed(String uri, CacheItem.CacheState state)
    {
        AudioCacheApi.AudioCacheListener listener = audioCacheListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    public void setProgress(String uri, int percent)
    {
        CacheItem.CacheState state;
        synchronized (this)
        {
            CacheItem item = item(uri);
            item.progress = percent;
            state = item.state;
        }
        changed(uri, state);
    }

    /**
     * Listeners hear only of a real change: a screen's cache sync, which runs on each status change
     * and sets statuses itself, then comes to rest.
     */
    public void setStatus(String uri, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            CacheItem item = items.get(uri);
            if (item != null && item.state == state)
                return;
            item(uri).state = state;
        }
        changed(uri, state);
    }

    public synchronized CacheItem.CacheState getStatus(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setCached(String uri, boolean cached)
    {
        CacheItem.CacheState state;
        synchronized (this)
        {
            CacheItem item = item(uri);
            item.pinned = cached;
            state = item.state;
        }
        changed(uri, state);
    }

    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    /**
     * The downloaded file of a tracked uri, or of a file name as CacheItem.path holds it; "" when
     * there is none.
     */
    public synchronized String getPath(String key)
    {
        if (key == null || key.length() == 0)
            return "";
        CacheItem item = items.get(key);
        String name = item != null ? item.path : (key.indexOf('/') < 0 ? key : "");
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /** Where downloads are kept: the app's folder on external storage. */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** A file name for the uri's download, the same each time, and distinct for distinct uris. */
    public String newFileName(String uri)
    {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public synchronized void setFileName(String uri, String name)
    {
        item(uri).path = name;
    }

    /** A copy of the uri's record, or the empty item. */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * Takes in another map's records; they win over this map's. A downloaded file that one of
     * them replaces is deleted and reported to fileDeleteListener.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> theirs;
        synchronized (other)
        {
            theirs = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> e : theirs.entrySet())
        {
            String replaced = null;
            synchronized (this)
            {
                CacheItem mine = items.put(e.getKey(), e.getValue().copy());
                if (mine != null && mine.path.length() > 0 && !mine.path.equals(e.getValue().path))
                    replaced = new File(getDirectory(), mine.path).getPath();
            }
            if (replaced != null && new File(replaced).exists())
            {
                boolean deleted = new File(replaced).delete();
                FileDeleteListener listener = fileDeleteListener;
                if (listener != null)
                    listener.onFileDeleted(e.getKey(), replaced, deleted);
            }
        }
    }

    /** Reads a map saved by save; FileNotFoundException when there is no such file. */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename)))
        {
            if (in.readInt() != VERSION)
                throw new IOException(filename + ": unknown format");
            for (int n = in.readInt(); n > 0; n--)
            {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.pinned = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException(filename + ": " + e.getMessage(), e);
        }
        return map;
    }

    synchronized void save(Context context, String filename) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
        {
            out.writeInt(VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet())
            {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue().path);
                out.writeBoolean(e.getValue().pinned);
                out.writeUTF(e.getValue().state.name());
                out.writeInt(e.getValue().progress);
            }
        }
    }
}
