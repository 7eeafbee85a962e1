package com.obbevik.marshmello;

/**
 * Reads the tags of a remote or local audio file.
 */
public class ItemInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    ItemInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
