/*
 * Holds the service object inside the binder, so a client bound in the same process reaches the
 * service directly.
 */
package com.sylarel.lasersounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients: it holds the service itself, so a client
 * in the same process calls the service's methods directly.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service alive; get() returns null once the service has
     * been collected.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
