package com.talmebex.music.smratdev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it gives them the service through a weak reference.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
