package com.obbevik.marshmello;

import android.os.Environment;

/**
 * Checks on the external storage, where the audio cache keeps its files.
 */
public class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when external storage is mounted read-write.
     */
    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
