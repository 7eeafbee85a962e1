package com.obbevik.marshmello;

/**
 * What the audio cache knows of one url: whether its file is kept, the file's name and the state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The file is downloaded and kept.
     */
    public boolean pinned;
    /**
     * Name of the cached file, resolved by AudioCacheService.getFilePath; may be null.
     */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /**
     * Saved playback position in milliseconds.
     */
    public int progress;

    /**
     * A new item that is not pinned and in state NONE.
     */
    static CacheItem emptyItem() {
        return new CacheItem();
    }
}
