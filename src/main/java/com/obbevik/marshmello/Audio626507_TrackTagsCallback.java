/*
 * Takes the tag lookup result for item, closes the progress dialog, fills the activity's
 * track-info fields and opens DIALOG_TRACK_INFO. Title and description always come from the item;
 * artist, album and year come from trackInfo.
 */
package com.obbevik.marshmello;

final class Audio626507_TrackTagsCallback implements TrackInfoCallback {
    final Audio626507 audio;
    final AudioItem item;

    Audio626507_TrackTagsCallback(Audio626507 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio626507.DIALOG_GETTING_TRACK_INFO);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with empty strings in the tag fields.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingInfoItem = null;
        this.audio.showDialog(Audio626507.DIALOG_TRACK_INFO);
    }
}
