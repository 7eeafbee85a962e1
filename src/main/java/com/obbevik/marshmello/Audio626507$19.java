package com.obbevik.marshmello;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of track info.
 */
final class Audio626507$19 implements Runnable {
    final Audio626507 audio;

    Audio626507$19(Audio626507 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
