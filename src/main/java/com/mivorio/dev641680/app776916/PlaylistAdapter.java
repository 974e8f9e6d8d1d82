/*
 * Binds a playlist's tracks to RecyclerView rows and keeps each row's state text current. A row's
 * text comes from getItem, and its state from stateText, which checks the playlist's current index
 * and player state before looking the track's uri up in the cache map. While the RecyclerView is
 * on a window, a local receiver for the cache service's status action redraws every row on each
 * broadcast. The adapter's and the view's attach and detach callbacks drive that registration.
 * Taps and context menus go to the two constructor listeners with the row's adapter position.
 */
package com.mivorio.dev641680.app776916;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each with its title, description and state: playing or paused for the
 * player's current track, else how its download stands in the cache.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Told the adapter position of a tapped row.
     */
    public interface TrackSelectedListener {
        void onTrackSelected(int index);
    }

    /**
     * Fills the context menu for the row a long press was made on.
     */
    public interface ContextMenuListener {
        void buildTrackMenu(ContextMenu menu, int position);
    }

    /** The cache file the screens share, as AudioService reads it. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final TrackSelectedListener selectedListener;
    private final ContextMenuListener menuListener;
    /**
     * Inflated for every row; it needs views with the ids row_title, row_description and
     * row_state, or the holder's fields are null and binding fails.
     */
    private final int rowLayoutId;
    /**
     * May be null, and the adapter then reports no rows.
     */
    private Playlist playlist;

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast does not say which track changed, so all rows are rebound and each reads
            // the cache again.
            notifyDataSetChanged();
        }
    };

    /** While the list is on screen, each change in the cache shows in its rows. */
    private final View.OnAttachStateChangeListener cacheWatcher = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ACTION_STATUS_CHANGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each register here is paired with the unregister on detach.
            LocalBroadcastManager.getInstance(view.getContext()).registerReceiver(cacheReceiver, filter);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            LocalBroadcastManager.getInstance(view.getContext()).unregisterReceiver(cacheReceiver);
        }
    };

    public PlaylistAdapter(Context context, TrackSelectedListener selectedListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ in size and content.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null without a playlist; no row is bound then, because getItemCount is 0.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(cacheWatcher);
        // A view already on a window sends no attach callback, so the receiver is registered at
        // once.
        if (ViewCompat.isAttachedToWindow(recyclerView))
            cacheWatcher.onViewAttachedToWindow(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(cacheWatcher);
        // Once the listener is removed, the view's later detach cannot reach it, so a still
        // attached view unregisters now.
        if (ViewCompat.isAttachedToWindow(recyclerView))
            cacheWatcher.onViewDetachedFromWindow(recyclerView);
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new TrackHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.state.setText(stateText(holder.itemView.getContext(), position, item));
    }

    // "Playing" or "Paused" for the player's current track, else how its download stands; empty when neither
    private String stateText(Context context, int position, AudioItem item) {
        // Only the current index shows player state: a current track that is Paused gets the
        // paused text, and a current track in any other state falls through to the cache like any
        // other row.
        if (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Playing)
            return context.getString(R.string.track_state_playing);
        if (playlist.isCurrentIndex(position) && playlist.playerState == AudioService.PlaybackState.Paused)
            return context.getString(R.string.track_state_paused);

        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        // With no cache map, the track is looked up as an empty entry.
        CacheItem cacheItem = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        // A finished download wins over the entry's download state.
        if (cacheItem.cached)
            return context.getString(R.string.track_state_downloaded);
        switch (cacheItem.state) {
            case QUEUED:
            case DOWNLOADING:
                return context.getString(R.string.status_downloading);
            case ERROR:
                return context.getString(R.string.track_state_download_failed);
            default:
                // Any other state leaves the column blank.
                return "";
        }
    }

    /**
     * A row: a tap selects its track, a long press opens the track's context menu.
     */
    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (TextView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition may be RecyclerView.NO_POSITION while updates are pending; it is
            // passed on unchanged.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Asked on each long press, so the menu gets the row's position at that moment.
            menuListener.buildTrackMenu(menu, getAdapterPosition());
        }
    }
}
