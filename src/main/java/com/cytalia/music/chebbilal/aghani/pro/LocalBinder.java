/*
 * Hands the stored object straight back. The type parameter spares callers a cast to the concrete
 * service.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind, so that a caller in the same process can reach
 * the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
