/*
 * Passes the outcome of one item's HTML track-info load back to the Audio626286 screen, which
 * holds both the shown track info and lastBadHtml.
 */
package com.obbevik.marshmello;

final class Audio626286_StatusPageListener implements HtmlTrackInfoTask.TrackLoadListener {
    final Audio626286 activity;
    final AudioItem item;

    Audio626286_StatusPageListener(Audio626286 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackMetadata) {
        // Pairs the metadata with the item captured when this listener was made, so each load
        // reports for its own track.
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onLoadError(String url, int errorCode) {
        // Only ERROR_BAD_FIELD and ERROR_NOT_STATUS keep the URL in lastBadHtml; other errors
        // leave it unchanged.
        if ((errorCode == HtmlTrackInfoTask.ERROR_BAD_FIELD) || (errorCode == HtmlTrackInfoTask.ERROR_NOT_STATUS))
            this.activity.lastBadHtml = url;
    }
}
