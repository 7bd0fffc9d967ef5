/*
 * Runs one File.delete in the background and passes its success to the callback on the main
 * thread.
 */
package com.music.GurnamBhullarSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and answers on it.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface Callback {
		void onResult(boolean result);
	}

	private final Callback callback;

	FileDeleter(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; with no argument, paths[0] throws.
		return (new File(paths[0]).delete());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
