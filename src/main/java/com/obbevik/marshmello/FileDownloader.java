package com.obbevik.marshmello;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Worker service of the audio cache.
 */
public class FileDownloader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
