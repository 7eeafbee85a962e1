package com.obbevik.marshmello;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records, keyed by url. Worker threads and the main thread share a map, so
 * every access is synchronized. Each change of a state is told to statusListener.
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes a file of its own.
     */
    interface DeleteListener {
        void onFileDeleted(String fromUri, String name, boolean success);
    }

    /**
     * A shared empty map; services replace it before they attach listeners.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public PendingRequest.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(int capacity, DeleteListener listener) {
        this.capacity = capacity;
        this.deleteListener = listener;
    }

    /**
     * The item of the url, created when missing. Callers hold the lock.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.emptyItem();
            items.put(fromUri, item);
        }
        return item;
    }

    synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.pinned;
    }

    synchronized void setDownloaded(String fromUri, boolean downloaded) {
        itemFor(fromUri).pinned = downloaded;
    }

    synchronized CacheItem.CacheState getDownloadState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    void setDownloadState(String fromUri, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(fromUri).state = state;
        }
        PendingRequest.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    /**
     * The full path of the url's file, or "" when unknown.
     */
    synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getCacheDir(), item.fileName).getPath();
    }

    /**
     * Records the file of the url; a full path keeps only its name, in the cache folder.
     */
    synchronized void setFilePath(String fromUri, String path) {
        itemFor(fromUri).fileName = path != null ? new File(path).getName() : null;
    }

    /**
     * A path in the cache folder for the url's file: its last path segment, made unique by the
     * url's hash.
     */
    String createFilePath(String fromUri) {
        String name = fromUri;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDir(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /**
     * The app's cache folder on external storage.
     */
    String getCacheDir() {
        File dir = Environment.getExternalStorageDirectory();
        return dir != null ? new File(dir, "Android/data/com.obbevik.marshmello/cache/audio").getPath() : "";
    }

    /**
     * The url's item, or an empty one when the url is unknown.
     */
    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.emptyItem();
    }

    synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The name of the url's file, or "" when unknown.
     */
    synchronized String getItemName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * Copies the other map's items into this one; its items win.
     */
    void addItems(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    synchronized void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState state) {
        setProgress(fromUri, progress);
        setDownloadState(fromUri, state);
    }
}
