/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu. Binding and menu
 * building both read shared state at the moment they run: the playlist's current index and
 * playerState, and the shared offline cache from AudioCacheService. So a row shows a change only
 * after the screen calls setPlaylist or another notify method. TrackViewHolder passes taps and
 * menu creation on with the row's adapter position, which is -1 for a row being removed. A null
 * playlist means zero rows, and getItem then returns null.
 */
package id.pritafen.dianpieseshaoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: one row (the screen's row layout) per item of a Playlist,
 * showing the title, the description and, on the current track, the player state. A tap goes to
 * the screen's OnTrackClickListener. Each row opens a context menu: the screen's
 * OnTrackMenuListener adds its items first, then the offline-cache and playback groups 11-19 that
 * apply to the row are added (the screens handle them in onContextItemSelected).
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    // Context menu groups, as the screens' onContextItemSelected decodes them
    static final int GROUP_SAVE_FOR_OFFLINE = 11;
    static final int GROUP_QUEUE_FOR_OFFLINE = 12;
    static final int GROUP_CLEAR_FROM_CACHE = 13;
    static final int GROUP_STREAM = 14;
    static final int GROUP_PLAY = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_START_OVER = 18;
    static final int GROUP_DELETE = 19;

    public interface OnTrackClickListener {
        /**
         * A row was tapped; position is negative when the row is no longer in the list.
         */
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        /**
         * The context menu of the row at position is being built.
         */
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Layout resource inflated for every row. It may lack any of row_title, row_description and
     * row_state, which is why binding checks each view for null.
     */
    private final int rowLayout;
    /**
     * Null means an empty list. Replace it only through setPlaylist, so the rows are rebound.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size, order and current index.
        notifyDataSetChanged();
    }

    /**
     * The item at position, or null when there is no playlist or no such row.
     */
    public AudioItem getItem(int position) {
        // isValidIndex also guards the -1 that getAdapterPosition returns for a removed row.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            // A position with no item shows a blank title rather than throwing.
            holder.title.setText(item != null ? item.title : "");
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // GONE, not INVISIBLE, so a row without a description takes no space for it.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.state != null) {
            holder.state.setText(getStateText(position, item));
        }
        // Only the current track's row is activated, which lets the row layout's state-based
        // drawables mark it. Rows must be rebound for the mark to move.
        holder.itemView.setActivated(playlist != null && playlist.getCurrentIndex() == position);
    }

    /**
     * The state shown on a row: the player state on the current track, else the row's offline
     * cache state, else nothing.
     */
    private String getStateText(int position, AudioItem item) {
        // Player state wins over cache state: the current track, paused and also kept offline,
        // shows the paused text.
        AudioService.PlayerState state = getState(position);
        if (state == AudioService.PlayerState.Playing) {
            return context.getString(R.string.track_state_playing);
        }
        if (state == AudioService.PlayerState.Paused) {
            return context.getString(R.string.track_state_paused);
        }
        if (state == AudioService.PlayerState.Preparing) {
            return context.getString(R.string.track_state_preparing);
        }
        CacheItem cacheItem = getCacheItem(item);
        // downloaded is tested before the queued and downloading states, so a kept file shows as
        // offline whatever its state field says.
        if (cacheItem != null && cacheItem.downloaded) {
            return context.getString(R.string.track_state_offline);
        }
        if (cacheItem != null && cacheItem.state == CacheItem.CacheState.QUEUED) {
            return context.getString(R.string.track_state_queued);
        }
        if (cacheItem != null && cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            return context.getString(R.string.track_state_downloading);
        }
        return "";
    }

    /**
     * The offline cache entry of the item, or null when it has none.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.SHARED_CACHE_FILE);
        // isInCache is checked before getItem, so an item the cache never saw gives null.
        return cache != null && item != null && item.uri != null && cache.isInCache(item.uri) ? cache.getItem(item.uri) : null;
    }

    /**
     * The player state of the row: the playlist's state on its current track, null on the others.
     */
    private AudioService.PlayerState getState(int position) {
        // playerState describes the current track only, so every other row gets null even while
        // something plays.
        return playlist != null && playlist.getCurrentIndex() == position ? playlist.playerState : null;
    }

    /**
     * Adds the groups 11-19 that apply to the item at position: saving and queueing for offline
     * while a file is not kept or on its way, cancelling while it is, stream or play (play when
     * it is an asset or kept offline) while the row is not playing, pause while it plays, stop
     * and start over while it plays or is paused (start over also where the cache keeps a
     * position), and delete while a copy is kept.
     */
    private void addCacheGroups(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }

        CacheItem cacheItem = getCacheItem(item);
        boolean kept = cacheItem != null && cacheItem.downloaded;
        boolean loading = cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
        AudioService.PlayerState state = getState(position);
        // Preparing counts as playing, so a track that is still preparing offers pause and stop,
        // not play.
        boolean playing = state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing;
        boolean active = playing || state == AudioService.PlayerState.Paused;

        // Live streams and items that cannot be downloaded never get offline groups; they still
        // get the playback groups below.
        if (item.isDownloadable() && !item.streamInfo.isLive()) {
            if (!kept && !loading) {
                // The row position goes in as the item id, so a handler reads getGroupId() for the
                // action and getItemId() for the row.
                menu.add(GROUP_SAVE_FOR_OFFLINE, position, Menu.NONE, R.string.audio_context_menu_save_for_offline);
                menu.add(GROUP_QUEUE_FOR_OFFLINE, position, Menu.NONE, R.string.audio_context_menu_queue_for_offline);
            }
            if (loading) {
                menu.add(GROUP_CLEAR_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
        }
        // For example, a kept file that is not the current track, with cache position 30000, gets
        // play, start over and delete, but no save, cancel, pause or stop.
        if (!playing) {
            if (item.isAsset() || kept) {
                menu.add(GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
            } else {
                menu.add(GROUP_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
            }
        }
        if (playing) {
            menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (active) {
            menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // A stored position above 0 offers start over even on an idle row.
        if (active || (cacheItem != null && cacheItem.position > 0)) {
            menu.add(GROUP_START_OVER, position, Menu.NONE, R.string.audio_context_menu_start_over);
        }
        if (kept) {
            menu.add(GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inner rather than static, so taps and menus reach this adapter's listeners and
     * addCacheGroups.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            // The row itself, not a child view, takes taps and long presses.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition is -1 (NO_POSITION) while the row is being removed, and that
                // value is passed on unchanged.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (menuListener != null) {
                // The screen's items are added before the shared groups; all use Menu.NONE as
                // order, so they appear first.
                menuListener.onCreateTrackMenu(menu, position);
            }
            // Also called with position -1; getItem then gives null and no groups are added.
            addCacheGroups(menu, position);
        }
    }
}
