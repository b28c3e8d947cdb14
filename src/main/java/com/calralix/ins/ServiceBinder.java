package com.calralix.ins;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service returns; clients get the service from its reference. */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive; get() can return null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
