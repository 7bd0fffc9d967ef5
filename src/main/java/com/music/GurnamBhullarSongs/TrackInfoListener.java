/*
 * Callback for a cached file's tag lookup, given its TrackInfo or null.
 */
package com.music.GurnamBhullarSongs;

/**
 * Told the tag read from a cached file; null when the file has no tag or can't be read.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
