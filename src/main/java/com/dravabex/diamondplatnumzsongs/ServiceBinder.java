package com.dravabex.diamondplatnumzsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A client that binds takes the service itself
 * from serviceRef; the reference is weak, so a leaked binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
