/*
 * Binds the rows to a Playlist that the playback service may share, reading its current index and
 * playbackState on every bind, so a change to either shows only once the screen calls setPlaylist
 * or another notify method. Each RowHolder forwards taps to the ItemClickListener. On a long press
 * it builds the row's menu in two steps: the adapter's own playback and download entries come
 * first, then the ContextMenuListener adds the screen's entries. Every entry uses the row position
 * as its item id.
 */
package com.Lorvaza.sansinternet;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a screen's playlist, a row per track: its title, in bold for the current track, and
 * whether that track plays or is paused. A tap plays the row; a long press opens its menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    /** Adds the screen's entries to a row's menu; the item id of each entry is the row. */
    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null. getItemCount then returns 0, so onBindViewHolder is never asked to draw a row
     * without a list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws every row, because the new list may differ in size, in its current track and in
        // its playback state.
        notifyDataSetChanged();
    }

    /** Null for a bad position or without a list. */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Only the current row reflects the list's playbackState; every other row is drawn as
        // Stopped, whatever the player is doing.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(playlist.getItem(position).title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        AudioService.PlaybackState state = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        // Paused shows the pause icon, and Stopped sets resource 0, which clears the image. Every
        // other state shows the play icon.
        holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? android.R.drawable.ic_media_pause
            : state == AudioService.PlaybackState.Stopped ? 0 : android.R.drawable.ic_media_play);
    }

    /**
     * The row's playback and download entries, each where the screen would act on it: groups 11 to
     * 19 of the screens' onContextItemSelected (14 and 15 both play, so play is offered once).
     */
    private void addRowEntries(ContextMenu menu, int position)
    {
        AudioItem item = getItem(position);
        if (item == null)
            return;
        // Download entries appear only for tracks that can be cached and are not live streams;
        // other tracks get only the playback entries below.
        if (item.isCacheable() && !item.type.isLiveStream())
        {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            // Without a cache map, the row's state comes from CacheItem.empty().
            CacheItem cacheItem = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
            // A queued track counts as downloading, so it offers Cancel download and not Download.
            boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
            // Download and play is added for every cacheable track, whatever its cache state.
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            if (!cacheItem.cached && !downloading)
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            if (downloading)
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            if (cacheItem.cached)
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        // For a paused current row this adds Play, Stop and Restart but not Pause. A row that is
        // not current is Stopped, so it gets Play only.
        if (state != AudioService.PlaybackState.Playing)
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        if (state == AudioService.PlaybackState.Playing)
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)
        {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final ImageView state;

        RowHolder(View row)
        {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            state = (ImageView)row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // getAdapterPosition can be -1 while the layout changes. getItem then returns null, so
            // addRowEntries adds nothing, but the screen's listener still gets -1.
            addRowEntries(menu, getAdapterPosition());
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
