package com.obbevik.marshmello;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
