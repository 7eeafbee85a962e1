package com.obbevik.marshmello;

import android.os.AsyncTask;

/**
 * Base of the tasks that look up track info in the background.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
