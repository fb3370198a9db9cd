/*
 * The WeakReference keeps the binder from holding its service alive, so a client must check get()
 * for null on every use.
 */
package net.mivorio.dev260045.app406796;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services. A client reads the service through reference.get(),
 * which may yield null once the service has gone.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<>(service);
	}
}
