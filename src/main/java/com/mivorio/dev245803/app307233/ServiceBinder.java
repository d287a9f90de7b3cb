/*
 * Lets a client bound to a local service reach the service object itself: the service passes
 * itself in, and getService returns it.
 */
package com.mivorio.dev245803.app307233;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands the service itself to the client.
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
