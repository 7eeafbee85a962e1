/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; no activity
 * fields change.
 */
package com.obbevik.marshmello;

import android.widget.Toast;

final class Audio626509_TrackInfoFailure implements Runnable {
    final Audio626509 audio;

    Audio626509_TrackInfoFailure(Audio626509 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
