package com.obbevik.marshmello;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service that runs in the app's own process: it hands the bound screen the service
 * itself. The reference is weak so that a binder kept by the system does not keep a destroyed
 * service alive.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    LocalBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
