/*
 * Lets a worker's caller stop it cooperatively through a shared token.
 */
package com.music.GurnamBhullarSongs;

/**
 * A piece of work that another thread can ask to stop. The work checks isCancelled() as it goes.
 */
interface CancelableTask {
	void cancel();
	boolean isCancelled();
}
