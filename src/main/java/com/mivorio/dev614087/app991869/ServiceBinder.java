/*
 * A Binder that carries only a weak reference to the service it was built for.
 */
package com.mivorio.dev614087.app991869;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the weak reference lets the service go when it ends. */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients must check get() for null, because the service may already have been collected.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
