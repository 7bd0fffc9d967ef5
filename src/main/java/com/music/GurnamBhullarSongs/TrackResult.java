/*
 * Immutable holder for the title text that a successful request found.
 */
package com.music.GurnamBhullarSongs;

/**
 * What a TrackInfoRequest found: the stream's current StreamTitle.
 */
final class TrackResult {
	final String streamTitle;

	TrackResult(String streamTitle) {
		this.streamTitle = streamTitle;
	}
}
