package com.obbevik.marshmello;

/**
 * Listener for one item's HTML track-info load. Only error codes -3 and -1 keep the returned page.
 */
final class Audio626507$16 implements HtmlTrackInfoTask.TrackLoadListener {
    final Audio626507 audio;
    final AudioItem item;

    Audio626507$16(Audio626507 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onLoadError(String html, int errorCode) {
        // Any other error code leaves lastBadHtml holding its earlier value.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.audio.lastBadHtml = html;
        }
    }

    @Override
    public void onTrackLoaded(TrackMetadata metadata) {
        Audio626507.access$3300(this.audio, this.item, metadata);
    }
}
