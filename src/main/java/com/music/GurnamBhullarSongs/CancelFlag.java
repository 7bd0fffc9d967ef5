/*
 * A volatile boolean that, once set by cancel(), stays set; there is no reset.
 */
package com.music.GurnamBhullarSongs;

/**
 * CancelableTask that is only a flag: set from any thread, read by the worker.
 */
final class CancelFlag implements CancelableTask {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return (cancelled);
	}
}
