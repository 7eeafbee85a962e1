package com.obbevik.marshmello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, a row each, with the current track in bold and its player state, and
 * each track's state in the audio cache. A tap selects a track and a long press opens the row's
 * context menu: the screen's own entries, then the cache and playback entries that apply.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Told of a tap on a row; the position may be -1 while the list changes.
     */
    interface OnRowClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Fills a row's context menu; the activity adds its items with the action as the group and the
     * position as the item id.
     */
    interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
        }
    }

    private final Context context;
    private final OnRowClickListener rowClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;
    private boolean watchingCache;

    /**
     * Redraws the rows when the audio cache reports a change.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    /**
     * Listens to the cache only while the list is in a window, so a closed screen is not kept.
     */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            watchCache(true);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            watchCache(false);
        }
    };

    AudioListAdapter(Context context, OnRowClickListener rowClickListener,
                     ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.rowClickListener = rowClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist, which may be null, and redraws the list.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null for a bad position or no playlist.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rowClickListener != null) {
                    rowClickListener.onTrackSelected(holder.getAdapterPosition());
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, position);
                }
                addCacheEntries(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String status = "";
        if (current && playlist.playerState != AudioService.PlaybackState.Stopped) {
            status = playlist.playerState.name();
        }
        String cacheStatus = cacheStatus(cacheItem(item));
        if (cacheStatus.length() > 0) {
            status = status.length() > 0 ? status + " \u00b7 " + cacheStatus : cacheStatus;
        }
        holder.status.setText(status);
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView list) {
        list.addOnAttachStateChangeListener(windowListener);
        watchCache(ViewCompat.isAttachedToWindow(list));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView list) {
        list.removeOnAttachStateChangeListener(windowListener);
        watchCache(false);
    }

    private void watchCache(boolean watch) {
        if (watch == watchingCache) {
            return;
        }
        watchingCache = watch;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        if (watch) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_LOADED);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            manager.registerReceiver(cacheReceiver, filter);
        } else {
            manager.unregisterReceiver(cacheReceiver);
        }
    }

    /**
     * The track's record in the current cache file (the one every screen selects), or an empty one.
     */
    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null && item != null ? cache.getItem(item.url) : CacheItem.emptyItem();
    }

    /**
     * Queued or downloading first, then downloaded, then a failed or cancelled download; else "".
     */
    private String cacheStatus(CacheItem cacheItem) {
        int text = 0;
        if (cacheItem.state == CacheItem.CacheState.QUEUED) {
            text = R.string.cache_status_queued;
        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            text = R.string.status_downloading;
        } else if (cacheItem.pinned) {
            text = R.string.cache_status_downloaded;
        } else if (cacheItem.state == CacheItem.CacheState.ERROR) {
            text = R.string.cache_status_error;
        } else if (cacheItem.state == CacheItem.CacheState.CANCELLED) {
            text = R.string.cache_status_cancelled;
        }
        return text != 0 ? context.getString(text) : "";
    }

    /**
     * Adds the row's cache and playback entries, group = action and item id = position, as the
     * screens' onContextItemSelected reads them: download and play (11) and download (12) for a
     * downloadable track neither downloaded nor on its way, cancel download (13) while it is,
     * play (14) unless the row plays, pause (16) while it plays, stop (17) and reset position (18)
     * unless it is stopped, reset position also for a saved position, delete from cache (19)
     * once downloaded.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = cacheItem(item);
        boolean loading = cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                ? playlist.playerState : AudioService.PlaybackState.Stopped;
        if (item.isDownloadable() && !item.trackType.isLiveStream() && !cacheItem.pinned && !loading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (loading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (state != AudioService.PlaybackState.Playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (state != AudioService.PlaybackState.Stopped || cacheItem.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (cacheItem.pinned) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }
}
