/*
 * Binds a Playlist to a RecyclerView; the adapter only reads the playlist, so a caller with a new
 * instance passes it through setPlaylist. Each row's status is worked out at bind time from the
 * playlist's current index and playback state and from the audio cache map. Click and context-menu
 * listeners are set once per holder and read the holder's adapter position when the event fires,
 * so a recycled row reports the position it shows now. In the menu, the group id tells the action
 * and the item id carries the row position.
 */
package com.lorlavio.tflow;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's tracks in its row layout (views title, description, status): each row shows its track,
 * and the current one its play state; a tracked download shows its cache state. A tap reports the
 * position; a long press builds the row's context menu through the screen, then adds the download
 * and playback actions (groups 11-19) that fit the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener
    {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title, description, status;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            status = (TextView) row.findViewById(R.id.status);
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
            Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The size and order may both differ from the old playlist, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The AudioItem at a position, or null. */
    public Object getItem(int position)
    {
        // Callers such as addActions cast the result to AudioItem.
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position can be -1 (NO_POSITION) while the row is being laid out; it is
                // passed on unchanged.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
            {
                int position = holder.getAdapterPosition();
                // The screen's own items go in first, then the adapter's actions, which use the
                // same position.
                menuListener.onCreateTrackMenu(menu, position);
                addActions(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Binding happens only when getItemCount is above 0, which requires a non-null playlist.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.status.setText(status(position, item));
    }

    private CacheItem cacheItem(AudioItem item)
    {
        // When getCacheMap returns null, CacheItem.empty() stands in, so callers need no null
        // check.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    private String status(int position, AudioItem item)
    {
        // On the current row, Playing, Paused or Preparing wins over the cache state. For example,
        // a current row that is Stopped but still downloading shows "downloading".
        if (playlist.isCurrentIndex(position))
            switch (playlist.playbackState)
            {
                case Playing: return context.getString(R.string.status_playing);
                case Paused: return context.getString(R.string.status_paused);
                case Preparing: return context.getString(R.string.status_preparing);
                default: break;
            }
        CacheItem cached = cacheItem(item);
        if (cached.state == CacheItem.CacheState.DOWNLOADING)
            return context.getString(R.string.status_downloading);
        if (cached.state == CacheItem.CacheState.QUEUED)
            return context.getString(R.string.status_queued);
        // If the track is neither queued, downloading nor pinned, the status is empty.
        return cached.pinned ? context.getString(R.string.status_downloaded) : "";
    }

    /** The download and playback actions that fit the row; their item id is the position. */
    private void addActions(ContextMenu menu, int position)
    {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null)
            return;
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playbackState;
        // Play (group 14) is offered on every row. Play from start, pause and stop (15-17) appear
        // only on the current row when playback is not Stopped, and pause only while Playing.
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (current && state != AudioService.PlaybackState.Stopped)
        {
            menu.add(15, position, 0, R.string.audio_context_menu_play_from_start);
            if (state == AudioService.PlaybackState.Playing)
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // A track that cannot be downloaded gets only the playback actions; reset progress (18) is
        // left out too.
        if (!item.isDownloadable())
            return;
        CacheItem cached = cacheItem(item);
        // A queued or downloading track gets cancel (13), a pinned one gets delete (19), and any
        // other gets download-and-play (11) plus download (12).
        if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        else if (cached.pinned)
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        else
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
    }
}
