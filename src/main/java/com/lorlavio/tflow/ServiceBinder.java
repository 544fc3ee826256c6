package com.lorlavio.tflow;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands its clients: a reference to the service itself. */
public class ServiceBinder<T> extends Binder
{
    /** Null once the service is gone. */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
