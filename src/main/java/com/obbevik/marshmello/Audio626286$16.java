package com.obbevik.marshmello;

/**
 * Forwards the result of an HTML track-info lookup to the activity for this item.
 */
final class Audio626286$16 implements HtmlTrackInfoTask.TrackLoadListener {
    final Audio626286 activity;
    final AudioItem item;

    Audio626286$16(Audio626286 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackMetadata) {
        Audio626286.access$3300(this.activity, this.item, trackMetadata);
    }

    @Override
    public final void onLoadError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the page in lastBadHtml; other errors leave it
        // unchanged.
        if ((errorCode == -3) || (errorCode == -1))
            this.activity.lastBadHtml = html;
    }
}
