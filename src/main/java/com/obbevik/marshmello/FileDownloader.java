package com.obbevik.marshmello;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads the audio cache's files, each on a worker thread of its own. A start without an action
 * is a request: an HTTP GET of FROM_URI, with ACCEPT_HEADER as its Accept header, into TO_PATH.
 * The CANCEL action stops the download of FROM_URI. Every outcome is a local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carries the request's extras, so
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back to AudioCacheService.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.obbevik.marshmello.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.obbevik.marshmello.FileDownloader.broadcast.";
    private static final int PROGRESS_INTERVAL_MS = 500;

    private LocalBroadcastManager broadcastManager;
    /**
     * Urls queued or downloading, and those of them cancelled. Guarded by this.
     */
    private final Set<String> downloads = new HashSet<String>();
    private final Set<String> cancelled = new HashSet<String>();
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A request starts its worker at once. A CANCEL marks its url, which its worker sees before it
     * connects and after each block it reads; a url that is not downloading is reported CANCELLED
     * at once.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            synchronized (this) {
                if (downloads.contains(fromUri)) {
                    cancelled.add(fromUri);
                    return START_NOT_STICKY;
                }
            }
            broadcast("CANCELLED", intent, null);
        } else {
            synchronized (this) {
                downloads.add(fromUri);
                cancelled.remove(fromUri);
                lastStartId = startId;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            }, "FileDownloader").start();
        }
        return START_NOT_STICKY;
    }

    /**
     * Fetches into TO_PATH + ".part" and renames it to TO_PATH when complete, so TO_PATH only ever
     * holds a whole file. With OVERWRITE false an existing file counts as downloaded. A refused
     * MIME type, an HTTP status other than 200 and an I/O failure are ERRORs; the part file is
     * deleted on every failure.
     */
    private void download(Intent request) {
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File part = null;
        HttpURLConnection connection = null;
        String result = "DOWNLOADED";
        String error = null;
        try {
            File file = new File(toPath);
            part = new File(toPath + ".part");
            broadcast("DOWNLOADING", request, null);
            if (request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) || !file.exists()) {
                checkCancelled(fromUri);
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
                String type = connection.getContentType();
                type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                List<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(type)) {
                    throw new IOException("Unacceptable MIME type " + type + " for " + fromUri);
                }
                long total = Math.max(connection.getContentLength(), 0);
                file.getParentFile().mkdirs();
                copy(connection.getInputStream(), part, fromUri, total, request);
                if (!part.renameTo(file)) {
                    throw new IOException("Unable to write " + toPath);
                }
            }
        } catch (IOException | RuntimeException e) {
            if (part != null) {
                part.delete();
            }
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            result = "ERROR";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (this) {
                if (result.equals("ERROR") && cancelled.contains(fromUri)) {
                    result = "CANCELLED";
                }
                downloads.remove(fromUri);
                cancelled.remove(fromUri);
                if (downloads.isEmpty()) {
                    stopSelf(lastStartId);
                }
            }
        }
        broadcast(result, request, error);
    }

    /**
     * Copies the body into the part file with a PROGRESS at most every PROGRESS_INTERVAL_MS and
     * one at the end; total is 0 when the server did not say. A cancel ends it with an IOException.
     */
    private void copy(InputStream in, File part, String fromUri, long total, Intent request) throws IOException {
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[16384];
            long done = 0;
            long lastProgress = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                checkCancelled(fromUri);
                out.write(buffer, 0, n);
                done += n;
                long now = SystemClock.elapsedRealtime();
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    progress(request, done, total);
                }
            }
            progress(request, done, total);
        } finally {
            out.close();
            in.close();
        }
    }

    private synchronized void checkCancelled(String fromUri) throws IOException {
        if (cancelled.contains(fromUri)) {
            throw new IOException("Cancelled");
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = outcome("PROGRESS", request);
        intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends FileDownloader.broadcast.NAME with the request's extras and, when not null, the error
     * message.
     */
    private void broadcast(String name, Intent request, String error) {
        Intent intent = outcome(name, request);
        if (error != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent outcome(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
