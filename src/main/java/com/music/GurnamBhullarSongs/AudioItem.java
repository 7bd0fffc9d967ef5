/*
 * Holds one song as four final strings; its uri is its full address and the key the cache is asked
 * about.
 */
package com.music.GurnamBhullarSongs;

/**
 * One song of a playlist: its title, description, address and track type ("file" or "stream").
 */
final class AudioItem {
	final String title;
	final String description;
	final String uri;
	final String trackType;

	AudioItem(String title, String description, String uri, String trackType) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.trackType = trackType;
	}
}
