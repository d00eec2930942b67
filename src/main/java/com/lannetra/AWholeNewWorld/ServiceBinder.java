/*
 * Returned from a service's onBind so that a client in the same process can reach the service
 * object. Calling get() on the reference yields null once the service has been collected.
 */
package com.lannetra.AWholeNewWorld;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference does not keep the service alive.
 */
public class ServiceBinder<T extends Service> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
