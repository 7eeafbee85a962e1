package com.obbevik.marshmello;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. It copies the track
 * (an asset under the playlist's folder, the file the audio cache holds, or the url downloaded)
 * into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore.Audio flagged
 * for that type, makes it the type's default, and broadcasts RINGTONE_SET, or ERROR when a step
 * fails. Intents run one at a time on the worker thread.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.obbevik.marshmello.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    /** The cache file that the screens select in AudioCacheService. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * A missing item or url, or a type other than TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM, is an ERROR like a failed step.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            String directory = getDirectory(type);
            set = item != null && item.url != null && directory != null
                    && setSound(item, folder, type, directory);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    /**
     * The public folder of a RingtoneManager type, or null for any other value.
     */
    static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Adds the track to MediaStore.Audio in the type's folder under the url's file name, writes
     * its bytes through the new entry and makes the entry the type's default. From Android 10 (Q)
     * MediaStore places the file itself (RELATIVE_PATH; apps may not set DATA there); before, the
     * path in the public folder is given as DATA. False when a step fails; an entry whose copy
     * failed is deleted again, so nothing is left half set.
     */
    private boolean setSound(AudioItem item, String folder, int type, String directory) {
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }

        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            in = openTrack(item, folder);
            out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("No output for " + uri);
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            out = null;
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Opens the track's bytes: an asset under the folder (the assets root when the folder is null
     * or ""), else the cache's file of the url when it is downloaded and still there, else the url
     * downloaded. A download that does not answer 200 OK throws.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isDownloaded(item.url)) {
            File file = new File(cacheMap.getFilePath(item.url));
            if (file.isFile()) {
                return new FileInputStream(file);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.url);
        }
        return connection.getInputStream();
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }
}
