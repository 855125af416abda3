/*
 * Feeds a RecyclerView with the tracks of one Playlist, inflating the same row layout for every
 * row and styling each row when it is bound. Rows read the playlist only at bind time, so swapping
 * it through setPlaylist redraws everything. Each view holder hands taps and long presses to the
 * two listeners with its current adapter position. The static addTrackActions fills a context menu
 * from a track's cache state and from the service's playback state, without using any adapter
 * instance.
 */
package com.mivorio.dev842139.app956582;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, one row layout per screen: android:id/text1 shows the title and,
 * where the row has it, android:id/text2 the description. The playlist's current track is drawn
 * activated with a bold title. A tap goes to the ItemClickListener, a long press builds the row's
 * context menu through the ItemContextMenuListener; both get the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface ItemClickListener {

        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {

        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * The same layout is used for every row; bind skips text1 or text2 when the layout lacks it.
     */
    private final int rowLayoutId;
    /**
     * Replaced by setPlaylist and may be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
                            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** The track at a position, or null when there is none. */
    public AudioItem getItem(int position) {
        // With no playlist set this returns null without asking; otherwise the playlist's own
        // getItem answers.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is replaced with no diff known, so every row is rebound; without this the
        // RecyclerView keeps showing the old rows.
        notifyDataSetChanged();
    }

    /**
     * Adds a track's download and playback entries to its context menu, in the groups the screens'
     * handlers read (11 download and play, 12 download, 13 remove from queue, 14 play, 15 restart,
     * 16 pause, 17 stop, 18 stop and reset, 19 delete download; the item id is the position), each
     * only where its handler acts: by the cache state of the track, and for the track the service
     * is on in this playlist.
     */
    public static void addTrackActions(ContextMenu menu, int position, AudioItem item, Playlist playlist,
            AudioService audioService, AudioCacheService cacheService) {
        if (item != null) {
            CacheItem.CacheState state = cacheService != null ? cacheService.getItem(item.uri).state : null;
            // Checked in order: a downloaded track only offers deletion, a queued or downloading
            // one only removal from the queue, and anything else gets the two download entries
            // only if it is downloadable and not live.
            if (cacheService != null && cacheService.isDownloaded(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_remove_from_queue);
            } else if (item.isDownloadable() && !item.type.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Example: a long press on position 3 while the service holds this playlist at index 3 and
        // is playing adds pause (16), restart (15), stop (17) and stop and reset (18); paused
        // gives play (14), stop and stop and reset; stopped gives only play and stop and reset.
        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.getPlaylist().isCurrentIndex(position)) {
            boolean playing = audioService.isPlaying();
            // The group and the title are picked together, so a handler reading group 16 always
            // finds the pause entry.
            menu.add(playing ? 16 : 14, position, 0, playing ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play);
            if (playing) {
                menu.add(15, position, 0, R.string.audio_context_menu_restart);
            }
            if (playing || audioService.isPaused()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            menu.add(18, position, 0, R.string.audio_context_menu_stop_and_reset);
        }
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder never runs against a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout params; attachToRoot is false because the
        // RecyclerView adds the row itself.
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Rows are only restyled when rebound, so whoever changes the current index must notify
        // the adapter for the highlight to move.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        if (holder.title != null) {
            holder.title.setText(item.title);
            // Both typefaces are set explicitly because holders are recycled; otherwise a reused
            // row could keep an old bold title.
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            // A null or empty description hides text2 (GONE), so the row collapses; the text is
            // still cleared so a recycled row shows nothing stale.
            boolean hasDescription = item.description != null && item.description.length() > 0;
            holder.description.setText(hasDescription ? item.description : "");
            holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        /**
         * Null when the row layout has no text1; likewise description without text2.
         */
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) when the row has no bound
            // position, and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Runs on every long press, so the menu is built fresh each time from the current
            // state.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
