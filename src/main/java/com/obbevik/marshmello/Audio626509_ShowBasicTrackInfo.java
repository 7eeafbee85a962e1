/*
 * Closes dialog 3, clears trackInfoTask and gettingTrackInfo, and fills the title and description
 * from the item with blank artist, album, year and shoutcast fields. It then resets the scroll and
 * shows dialog 2.
 */
package com.obbevik.marshmello;

final class Audio626509_ShowBasicTrackInfo implements Runnable {
    final Audio626509 audio;
    final AudioItem item;

    Audio626509_ShowBasicTrackInfo(Audio626509 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.gettingTrackInfo = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
