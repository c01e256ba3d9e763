/*
 * The reference is weak, so a client holding the binder does not keep the service alive.
 * serviceRef.get() returns null once the service has been collected.
 */
package id.pritafen.dianpieseshaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; serviceRef.get() returns the service itself.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
