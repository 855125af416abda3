/*
 * A generic Binder subclass whose one field, set once in the constructor, is the only path from
 * the binder to the service object.
 */
package com.mivorio.dev842139.app956582;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned from a local service's onBind so a bound client reaches the service itself. The
 * reference is weak, so a held binder does not keep a destroyed service alive; get() may then
 * return null.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * The field is final, so the reference object never changes; only its referent can be cleared
     * by the garbage collector.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
