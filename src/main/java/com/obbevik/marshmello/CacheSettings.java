package com.obbevik.marshmello;

/**
 * The audio cache's settings. The app offers no screen or preference for them, so they are its
 * fixed policy: answered without a Context, from any thread (the cache sync asks on its worker).
 */
public class CacheSettings {
    private CacheSettings() {
    }

    /**
     * True: downloaded files are kept, so the sync keeps a downloaded track whose file exists.
     * (False would make the sync unpin every track and drop DOWNLOADED to NONE.)
     */
    static boolean keepCachedFiles() {
        return true;
    }

    /**
     * False: a QUEUED track is downloaded only when asked from its row menu, never by the sync.
     */
    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
