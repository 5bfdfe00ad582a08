package com.Lorvaza.sansinternet;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound component the service itself.
 */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> service;

    public ServiceBinder(S service)
    {
        this.service = new WeakReference<>(service);
    }
}
