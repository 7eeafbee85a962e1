package com.obbevik.marshmello;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of a remote or local audio file by its URL, and hands them
 * to the callback on the main thread: null when the file has none or can't be read.
 */
public class ItemInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    ItemInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads http URLs as well as paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // No URL, unreachable, or not a media file the retriever can read: no tags.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
