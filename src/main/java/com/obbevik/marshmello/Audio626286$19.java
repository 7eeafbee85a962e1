package com.obbevik.marshmello;

import android.widget.Toast;

final class Audio626286$19 implements Runnable {
    final Audio626286 activity;

    Audio626286$19(Audio626286 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
