/*
 * Holds one final reference set at construction and returns it unchanged, typed by whatever
 * parameter the client casts to.
 */
package com.music.nehakakkarsongs;

import android.os.Binder;

/**
 * Returned by onBind, so that a client in this process reaches the service itself.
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
