package com.obbevik.marshmello;

/**
 * The requests that the audio cache answers.
 */
public interface PendingRequest {

    /**
     * Told of each change of a url's cache state.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    boolean downloadUrl(String url);

    void cancelDownload(String url);

    boolean deleteCached(String url);

    String getCacheDirectory();

    CacheItem getCacheItem(String url);

    boolean hasItem(String url);

    boolean isDownloaded(String url);
}
