package com.brameto.lagudygtaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service of this app returns from onBind. A client reaches the service through
 * serviceRef; the reference is weak so a binder the system still holds does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
