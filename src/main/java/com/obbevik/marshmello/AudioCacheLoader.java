package com.obbevik.marshmello;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an audio cache file (FILENAME, a JSON file in the app's files folder) on its worker
 * thread. The map read is registered under the file's name with AudioCacheService before LOADED
 * is broadcast; a missing file gives FILE_NOT_FOUND and an unreadable one ERROR. Every broadcast
 * carries FILENAME and MERGE_AND_DELETE as the request had them. Requests run one at a time, in
 * the order they came.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.obbevik.marshmello.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        Intent out = new Intent("com.obbevik.marshmello.AudioCacheLoader.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        out.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }

    /**
     * Reads the named cache file of the app's files folder into a new map without listeners.
     * Throws FileNotFoundException when the file is absent.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.addJson(bytes.toString("UTF-8"));
        return map;
    }
}
