/*
 * Holds a local service only through a weak reference, so a client keeping this binder does not
 * keep the service alive; serviceRef.get() can return null.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients reach the service through serviceRef.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
