package org.galvivik.podcastarmchairexpert;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients in the same process cast the IBinder
 * back to LocalBinder and call getService.
 */
public class LocalBinder<T> extends Binder {

    private static final String TAG = "LocalBinder";

    // Held weakly, so a binder still held by the system does not keep a destroyed service alive.
    private final WeakReference<T> mService;

    public LocalBinder(T service) {
        mService = new WeakReference<T>(service);
    }

    /**
     * @return The service, or null if it is gone.
     */
    public T getService() {
        return mService.get();
    }
}
