/*
 * Closes the getting-track-info dialog and shows a long toast saying the info could not be
 * fetched. trackInfoTask and pendingInfoItem are left unchanged.
 */
package com.obbevik.marshmello;

import android.widget.Toast;

final class Audio626507_TrackInfoFailure implements Runnable {
    final Audio626507 audio;

    Audio626507_TrackInfoFailure(Audio626507 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        this.audio.removeDialog(Audio626507.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
