/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * year and shoutcast blanked. It first closes DIALOG_GETTING_TRACK_INFO and clears the pending
 * task and item.
 */
package com.obbevik.marshmello;

final class Audio626507_ShowBasicTrackInfo implements Runnable {
    final Audio626507 audio;
    final AudioItem item;

    Audio626507_ShowBasicTrackInfo(Audio626507 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        this.audio.removeDialog(Audio626507.DIALOG_GETTING_TRACK_INFO);
        this.audio.trackInfoTask = null;
        this.audio.pendingInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scrolling is reset so the new text starts at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio626507.DIALOG_TRACK_INFO);
    }
}
