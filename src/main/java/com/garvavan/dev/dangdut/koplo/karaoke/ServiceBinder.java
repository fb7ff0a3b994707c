/*
 * Wraps a service in a binder that the bound client reads back through a weak reference, so the
 * binder by itself doesn't keep the service alive.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: hands the bound screen the service itself.
 */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
