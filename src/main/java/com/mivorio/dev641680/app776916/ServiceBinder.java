package com.mivorio.dev641680.app776916;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to the screens that bind it.
 */
public class ServiceBinder<T> extends Binder {
    /** The service, held weakly so a binder that outlives it does not keep it. */
    public final WeakReference<T> serviceReference;

    /**
     * Callers must check get() for null once the service has been collected.
     */
    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
