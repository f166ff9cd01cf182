package com.ixlerel.dev500880.app740109;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist. The row layout holds a TextView {@code R.id.title} (the track's title,
 * bold for the playlist's current track) and a TextView {@code R.id.description} (hidden when the
 * track has none). A tap on a row goes to the click listener, a long press opens the row's context
 * menu, filled by the menu listener; its items reach the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /** Told the playlist position of a tapped row. */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /** Fills the context menu of the row at a playlist position. */
    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /** The context groups of a row's cache and playback items, as the screens' onContextItemSelected handle them. */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY_LOCAL_FILE = 14;
    static final int GROUP_PLAY_REMOTE = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_PLAY_FROM_START = 18;
    static final int GROUP_REMOVE_FROM_CACHE = 19;

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at a position, or null. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    /**
     * Adds the cache and playback groups of the row at position, each only for a row its handler
     * acts on: download (and download and play) for a remote file that is neither cached nor on
     * its way, cancel while it is queued or downloading, remove once it is cached; play unless the
     * row is playing, pause while it plays, stop and play from start while it is the service's
     * prepared track of this playlist (servicePlaysPlaylist).
     */
    static void addCacheAndPlayItems(ContextMenu menu, int position, Playlist playlist,
                                     AudioService audioService, boolean servicePlaysPlaylist,
                                     AudioCacheService cacheService) {
        AudioItem item = playlist.getItem(position);
        CacheItem cacheItem = cacheService != null && cacheService.hasEntry(item.uri)
                ? cacheService.getItem(item.uri) : null;
        boolean cached = cacheItem != null && cacheItem.downloaded;
        boolean loading = cacheItem != null && (cacheItem.status == CacheItem.Status.QUEUED
                || cacheItem.status == CacheItem.Status.DOWNLOADING);
        boolean current = servicePlaysPlaylist && playlist.isCurrentIndex(position) && audioService.isPrepared();
        boolean playing = current && audioService.isPlaying();

        if (item.isDownloadable() && !item.trackType.isLiveStream() && !cached && !loading) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        if (loading) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (!playing) {
            menu.add(cached || !item.isWebLink() ? GROUP_PLAY_LOCAL_FILE : GROUP_PLAY_REMOTE,
                    position, 0, R.string.audio_context_menu_play);
        }
        else {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_PLAY_FROM_START, position, 0, R.string.audio_context_menu_play_from_start);
        }
        if (cached) {
            menu.add(GROUP_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_remove_from_cache);
        }
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(playlist.isCurrentIndex(position) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.description.setText(item.description);
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
        }
    }
}
