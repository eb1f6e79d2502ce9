/*
 * Holds the object it is given, so a client bound in the same process can cast the IBinder it
 * receives to LocalBinder and call getService.
 */
package com.altero.mcbruninhofullsongalbum;

import android.os.Binder;

/**
 * Binder for a service that runs in the client's process: hands the service itself to the client.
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
