/*
 * Rows are bound by position to the Playlist, which supplies each item's title and description and
 * says which index is current; a null playlist gives no rows. setPlaylist swaps the data and
 * redraws the list. Holders pass taps and context-menu creation, with their adapter position, to
 * the listeners given at construction. The static addCacheMenuItems builds the cache and playback
 * entries for a row's menu: the group id tells the actions apart and the item id carries the row
 * position.
 */
package com.mivorio.dev180329.app414528;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a Playlist's tracks in a RecyclerView, one row layout per screen (with the TextViews
 * row_title and row_description), the current track's row activated. Row taps and row context
 * menus go to the screen through the two listener interfaces.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Called while a row's context menu is being built, so the screen can fill it, for instance
     * through addCacheMenuItems.
     */
    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    /**
     * Inflated once for each row; it must contain row_title and row_description for the holder's
     * text views to be found.
     */
    private final int rowLayout;
    /**
     * Replaced by setPlaylist and may be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
                            TrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, because the new playlist may differ in size, order and current
        // track.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // No null check is needed here, because getItemCount reports zero rows whenever playlist
        // is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated state lets the row background mark the current track.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Adds the row's cache and playback actions (groups 11 to 19) that fit its track type, its
     * cache record and the service's playback state.
     */
    static void addCacheMenuItems(ContextMenu menu, int position, Playlist playlist,
                                  AudioService audioService, AudioCacheService cacheService) {
        AudioItem item = playlist.getItem(position);
        // Without a cache service, an empty cache record is used, so the track counts as neither
        // downloaded nor queued.
        CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
        // A row is current only when the service holds this same playlist and the row is its
        // current index; the same index in another playlist does not count.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        boolean local = item.isAsset() || cacheItem.downloaded;
        // For example, a current row that is playing gets Pause (16) plus Stop (17) and Start over
        // (18); a paused current row gets Play (14) or Stream (15) plus 17 and 18; any other row
        // gets only 14 or 15.
        if (current && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(local ? 14 : 15, position, 0,
                    local ? R.string.audio_context_menu_play : R.string.audio_context_menu_stream);
        }
        if (current && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_start_over);
        }
        // Exactly one branch applies to a cacheable track: Delete cached file (19) when
        // downloaded, Cancel download (13) while queued or downloading, otherwise Download and
        // play (11) and Download (12).
        if (item.isCacheable()) {
            if (cacheItem.downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED
                    || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            // The holder registers itself, so taps and long presses on every row it creates reach
            // the adapter's two listeners.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it follows the row after insertions or moves;
            // RecyclerView reports -1 (NO_POSITION) while it cannot yet place the row.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
