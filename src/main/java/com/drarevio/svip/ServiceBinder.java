/*
 * Binder that holds its service only weakly, so serviceReference.get() returns null once the
 * service is collected.
 */
package com.drarevio.svip;

import android.os.Binder;

import java.lang.ref.WeakReference;

class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
