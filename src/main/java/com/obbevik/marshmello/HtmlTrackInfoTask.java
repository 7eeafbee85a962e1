package com.obbevik.marshmello;

/**
 * Reads a live stream's status page.
 */
public class HtmlTrackInfoTask extends TrackInfoLoader<String, TrackMetadata> {

    interface TrackLoadListener {
        void onTrackLoaded(TrackMetadata metadata);

        void onLoadError(String html, int errorCode);
    }

    private final TrackLoadListener listener;

    HtmlTrackInfoTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        return TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackLoaded(metadata);
    }
}
