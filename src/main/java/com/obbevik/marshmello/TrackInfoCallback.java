package com.obbevik.marshmello;

/**
 * Receives a file's tags on the main thread; null when none were found.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
