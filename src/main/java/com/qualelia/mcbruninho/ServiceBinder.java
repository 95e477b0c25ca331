/*
 * Returns the service object itself, so it only works for clients that run in the same process.
 */
package com.qualelia.mcbruninho;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: it hands bound clients the service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
