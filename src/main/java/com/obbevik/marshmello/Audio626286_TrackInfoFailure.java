/*
 * Ends a failed track-info lookup on the activity: run() removes the waiting dialog and shows a
 * long toast saying track info is unavailable.
 */
package com.obbevik.marshmello;

import android.widget.Toast;

final class Audio626286_TrackInfoFailure implements Runnable {
    final Audio626286 activity;

    Audio626286_TrackInfoFailure(Audio626286 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio626286.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
