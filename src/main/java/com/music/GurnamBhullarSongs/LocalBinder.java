/*
 * Wraps a service object in a Binder so a client in the same process can get it back through
 * getService.
 */
package com.music.GurnamBhullarSongs;

import android.os.Binder;

/**
 * Binder for a service bound from inside this process: it hands back the service itself.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return (service);
	}
}
