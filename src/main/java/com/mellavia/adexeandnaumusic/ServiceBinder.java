package com.mellavia.adexeandnaumusic;

import android.os.Binder;

/**
 * Binder handed to a bound client of a local service; it gives the client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
