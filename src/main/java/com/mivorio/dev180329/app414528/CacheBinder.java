package com.mivorio.dev180329.app414528;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of the app's local services; it hands the bound client the service itself. */
public class CacheBinder<T extends Service> extends Binder {

    /**
     * Held weakly, so the bound client does not keep a destroyed service from being collected;
     * get() then returns null.
     */
    public final WeakReference<T> serviceRef;

    public CacheBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
