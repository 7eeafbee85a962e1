/*
 * Deletes the file at one path on an AsyncTask worker thread, then hands whether it was deleted to
 * an optional listener on the main thread.
 */
package com.obbevik.marshmello;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Listener {
        void onComplete(boolean deleted);
    }

    private final Listener listener;

    FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False without a path, for a null path, or when File.delete refuses, as for a missing
        // file.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With no listener the outcome is dropped.
        if (listener != null) {
            listener.onComplete(deleted);
        }
    }
}
