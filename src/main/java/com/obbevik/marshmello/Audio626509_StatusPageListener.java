/*
 * Routes the outcome of one HTML track-info load to the Audio626509 screen: metadata goes to
 * showTrackInfo, and failing URLs go into its lastBadHtml field.
 */
package com.obbevik.marshmello;

/**
 * Listener for one item's HTML track-info load. Only ERROR_BAD_FIELD and ERROR_NOT_STATUS keep its URL.
 */
final class Audio626509_StatusPageListener implements HtmlTrackInfoTask.TrackLoadListener {
    final Audio626509 audio;
    final AudioItem item;

    Audio626509_StatusPageListener(Audio626509 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onLoadError(String url, int errorCode) {
        if ((errorCode == HtmlTrackInfoTask.ERROR_BAD_FIELD) || (errorCode == HtmlTrackInfoTask.ERROR_NOT_STATUS)) {
            this.audio.lastBadHtml = url;
        }
    }

    @Override
    public void onTrackLoaded(TrackMetadata metadata) {
        // Uses the item captured at construction, so each load reports for its own track.
        this.audio.showTrackInfo(this.item, metadata);
    }
}
