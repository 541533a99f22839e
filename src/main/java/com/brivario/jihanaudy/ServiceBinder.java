package com.brivario.jihanaudy;

import android.os.Binder;

/**
 * Returned by onBind, so a client in this process gets the service itself.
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
