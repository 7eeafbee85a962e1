package com.obbevik.marshmello;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast instead of track info.
 */
final class Audio626509$19 implements Runnable {
    final Audio626509 audio;

    Audio626509$19(Audio626509 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        this.audio.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
