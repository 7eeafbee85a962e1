package com.obbevik.marshmello;

/**
 * The audio cache's settings.
 */
public class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Downloaded files are kept in the cache.
     */
    static boolean keepCachedFiles() {
        return true;
    }

    /**
     * Queued tracks are not downloaded by themselves.
     */
    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
