package com.ixlerel.dev500880.app740109;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out: it holds the service weakly, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
