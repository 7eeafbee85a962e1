/*
 * A Runnable that opens the track-info dialog using only the item's title and description. It
 * first dismisses the progress dialog and clears the pending lookup. It also blanks the artist,
 * album, year and stream fields.
 */
package com.obbevik.marshmello;

final class Audio626286_ShowBasicTrackInfo
        implements Runnable {
    final Audio626286 activity;
    final AudioItem item;

    Audio626286_ShowBasicTrackInfo(Audio626286 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio626286.DIALOG_GET_TRACK_INFO);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position is reset so the dialog opens at the top for the new track.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio626286.DIALOG_TRACK_INFO);
    }
}
