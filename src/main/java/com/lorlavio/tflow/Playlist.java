package com.lorlavio.tflow;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks in play order, with the current index, the shuffle and repeat modes and the
 * service's playback state. The service and the screen share one instance, so index moves from
 * either side show up on both.
 */
public class Playlist extends PlaylistHeader
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the current index moves on: a user's request, or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum LoadMode { AUTOMATIC }

    private static final String TAG = "Playlist";
    private static int built;

    /** The owner screen's class name. */
    public String id;
    /** The asset folder of the playlist's bundled tracks; it is also the playlist's key (name). */
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private volatile int index = -1;

    Playlist(List<AudioItem> items)
    {
        this.items = Collections.synchronizedList(items);
        built++;
    }

    /** Logs how many playlists this process has built, before a screen syncs with the service. */
    public static void logState()
    {
        Log.d(TAG, "playlists built: " + built);
    }

    /**
     * True when the resource arrays hold tracks: a playlist embedded in them can be expanded by its
     * manager and refreshed later.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        return types.length > 0 && types.length == files.length;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int i)
    {
        return i >= 0 && i < items.size();
    }

    public AudioItem itemAt(int i)
    {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /** -1 when no track is current. */
    public int currentIndex()
    {
        return index;
    }

    public void setCurrentIndex(int i)
    {
        index = i;
    }

    public boolean isCurrentIndex(int i)
    {
        return i != -1 && i == index;
    }

    public AudioItem currentItem()
    {
        return itemAt(index);
    }

    /** The key the cache keeps a track under: its location. */
    public String getKey(int i)
    {
        AudioItem item = itemAt(i);
        return item != null ? item.uri : null;
    }

    /** The index of the same track (AudioItem.matches), or -1. */
    public int indexOf(AudioItem item)
    {
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).matches(item))
                    return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
                if (TextUtils.equals(items.get(i).uri, uri))
                    return i;
        }
        return -1;
    }

    /** Reorders the tracks in place at random; the current track stays current. */
    public void shuffle()
    {
        synchronized (items)
        {
            AudioItem current = currentItem();
            Collections.shuffle(items, new Random());
            if (current != null)
                index = items.indexOf(current);
        }
    }

    /**
     * Moves to the next track. At the end of a track, ONE_TRACK repeats it; past the last track
     * ALL_TRACKS wraps to the first and OFF stays. Returns false when there is no next track.
     */
    public boolean advance(AdvanceReason reason)
    {
        int n = items.size();
        if (n == 0)
            return false;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(index))
            return true;
        int next = index + 1;
        if (next >= n)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            next = 0;
        }
        index = next;
        return true;
    }

    /** Moves to the previous track; before the first, ALL_TRACKS wraps to the last and OFF stays. */
    public boolean previous()
    {
        int n = items.size();
        if (n == 0)
            return false;
        int prev = index - 1;
        if (index == -1)
            prev = 0;
        else if (prev < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            prev = n - 1;
        }
        index = prev;
        return true;
    }

    /** The same playlist, perhaps rebuilt: same owner and key. */
    public boolean matches(Playlist other)
    {
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /** The very same instance. */
    public boolean isSame(Object other)
    {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean isSameOrder(Playlist other)
    {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++)
            if (!TextUtils.equals(itemAt(i).uri, other.itemAt(i).uri))
                return false;
        return true;
    }

    /**
     * Builds a playlist: a screen's from its resource arrays (key, owner id, modes), a manager's
     * from the old playlist's id, key and tracks plus the arrays' tracks. A manager's build can be
     * cancelled from another thread.
     */
    public static class PlaylistBuilder extends PlaylistHeader
    {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String key;
        public String id;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.key = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /** Adds a playlist's tracks: an expand keeps the current playlist's ahead of the added ones. */
        public PlaylistBuilder addTracks(Playlist playlist)
        {
            items.addAll(playlist.items);
            return this;
        }

        /** Adds one track per entry of the four parallel arrays; stops early once cancelled. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (state == State.PENDING)
                state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.parse(types[i])));
            return this;
        }

        public Playlist build()
        {
            Playlist p = new Playlist(new ArrayList<>(items));
            copyHeaderTo(p);
            p.name = key;
            p.folder = key;
            p.id = id;
            p.loadMode = loadMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            if (!isCancelled())
                state = State.DONE;
            return p;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON to a private file and reads it back with its save time. Its state
     * can be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException
        {
            if (!begin())
                return;
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("savedAt");
                finish();
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
            catch (IOException e)
            {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist read by load, or null if there is none. */
        public Playlist getPlaylist(Context context)
        {
            if (json == null)
                return null;
            try
            {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                            t.optString("description"), AudioItem.Source.valueOf(t.getString("source")));
                    item.album = t.optString("album");
                    item.artist = t.optString("artist");
                    item.year = t.optString("year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.readHeader(json);
                p.folder = p.name;
                p.id = json.optString("id", null);
                p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.setCurrentIndex(json.getInt("index"));
                return p;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                Log.w(TAG, "unreadable playlist", e);
                state = LoaderState.FAILED;
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            if (!begin())
                return;
            try
            {
                JSONObject out = new JSONObject();
                playlist.writeHeader(out);
                out.put("id", playlist.id);
                out.put("loadMode", playlist.loadMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("index", playlist.currentIndex());
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++)
                {
                    AudioItem item = playlist.itemAt(i);
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                out.put("tracks", tracks);
                timestamp = System.currentTimeMillis();
                out.put("savedAt", timestamp);
                try (OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    os.write(out.toString().getBytes("UTF-8"));
                }
                finish();
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
            catch (IOException e)
            {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private boolean begin()
        {
            if (isCancelled())
                return false;
            state = LoaderState.RUNNING;
            return true;
        }

        private void finish()
        {
            if (!isCancelled())
                state = LoaderState.DONE;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }
    }
}
