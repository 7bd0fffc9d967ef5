/*
 * Names each step and outcome of playlist loading, expanding and saving, including its errors and
 * cancellations.
 */
package com.music.GurnamBhullarSongs;

/**
 * What Audio552486_PlaylistManager last did with the playlist; kept in its preferences.
 */
enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
