/*
 * Receives the result of a track-tag lookup and shows the track-info dialog with it. The title and
 * description come from the item. Artist, album and year come from the result, or are blank when
 * the result is null.
 */
package com.obbevik.marshmello;

final class Audio626286_TrackTagsCallback implements TrackInfoCallback {
    final Audio626286 activity;
    final AudioItem item;

    Audio626286_TrackTagsCallback(Audio626286 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the result dialog opens, and the finished task
        // reference is dropped.
        this.activity.removeDialog(Audio626286.DIALOG_GET_TRACK_INFO);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The stream field is always blank here; only tag fields come from the lookup.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoItem = null;
        this.activity.showDialog(Audio626286.DIALOG_TRACK_INFO);
    }
}
