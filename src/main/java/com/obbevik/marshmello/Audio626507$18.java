package com.obbevik.marshmello;

/**
 * Same dialog switch as the TrackInfoCallback path, but with no metadata. Only the title and
 * description come from the item, and every other field is cleared.
 */
final class Audio626507$18 implements Runnable {
    final Audio626507 audio;
    final AudioItem item;

    Audio626507$18(Audio626507 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        Audio626507.access$5300(this.audio);
        Audio626507.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio626507.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
