package com.obbevik.marshmello;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's records, keyed by url. Worker threads and the main thread share a map, so
 * every access is synchronized. Each change of a state is told to statusListener. The map holds
 * at most capacity items: adding one more drops the oldest, and deletes its file when it had one
 * downloaded, telling deleteListener.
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
     * The item of the url, created when missing. Callers hold the lock and call trim after
     * releasing it.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.emptyItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Drops the oldest items beyond the capacity. A dropped item's downloaded file is deleted and
     * deleteListener told, outside the lock.
     */
    private void trim() {
        List<String> urls = new ArrayList<String>();
        List<CacheItem> dropped = new ArrayList<CacheItem>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (items.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> entry = it.next();
                urls.add(entry.getKey());
                dropped.add(entry.getValue());
                it.remove();
            }
        }
        for (int i = 0; i < dropped.size(); i++) {
            CacheItem item = dropped.get(i);
            if (item.pinned && item.fileName != null && item.fileName.length() > 0) {
                File file = new File(getCacheDir(), item.fileName);
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(urls.get(i), file.getPath(), deleted);
                }
            }
        }
    }

    synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.pinned;
    }

    void setDownloaded(String fromUri, boolean downloaded) {
        synchronized (this) {
            itemFor(fromUri).pinned = downloaded;
        }
        trim();
    }

    synchronized CacheItem.CacheState getDownloadState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    void setDownloadState(String fromUri, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(fromUri).state = state;
        }
        trim();
        PendingRequest.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    /**
     * The full path of a file in the cache folder, or "" when unknown. The id is either a url,
     * whose item's file is meant, or the file name that a CacheItem carries (a name holds no
     * '/', a url always does).
     */
    synchronized String getFilePath(String id) {
        if (id == null || id.length() == 0) {
            return "";
        }
        CacheItem item = items.get(id);
        String name = item != null ? item.fileName : (id.indexOf('/') < 0 ? id : null);
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getCacheDir(), name).getPath();
    }

    /**
     * Records the file of the url; a full path keeps only its name, in the cache folder.
     */
    void setFilePath(String fromUri, String path) {
        synchronized (this) {
            itemFor(fromUri).fileName = path != null ? new File(path).getName() : null;
        }
        trim();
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
        trim();
    }

    void setProgress(String fromUri, int progress) {
        synchronized (this) {
            itemFor(fromUri).progress = progress;
        }
        trim();
    }

    void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState state) {
        setProgress(fromUri, progress);
        setDownloadState(fromUri, state);
    }

    /**
     * The items as a JSON object keyed by url: pinned, fileName (left out when null), state and
     * progress of each.
     */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("pinned", item.pinned)
                    .put("fileName", item.fileName)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        return json.toString();
    }

    /**
     * Adds the items of a JSON text that toJson wrote; they win over the items here. Throws for
     * text that is not such an object or names an unknown state.
     */
    void addJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        synchronized (this) {
            Iterator<String> urls = json.keys();
            while (urls.hasNext()) {
                String url = urls.next();
                JSONObject fields = json.getJSONObject(url);
                CacheItem item = CacheItem.emptyItem();
                item.pinned = fields.optBoolean("pinned");
                item.fileName = fields.optString("fileName", null);
                item.state = CacheItem.CacheState.valueOf(fields.optString("state", "NONE"));
                item.progress = fields.optInt("progress");
                items.put(url, item);
            }
        }
        trim();
    }
}
