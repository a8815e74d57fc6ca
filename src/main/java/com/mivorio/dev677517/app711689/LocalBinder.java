/*
 * Binder that holds a service weakly for clients in the same process; serviceRef.get() returns
 * null once the service object is collected, so callers check it.
 */
package com.mivorio.dev677517.app711689;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for a service used in this process only: a client casts the IBinder it gets in
 * onServiceConnected and takes the service from serviceRef. The reference is weak so a client
 * holding the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
