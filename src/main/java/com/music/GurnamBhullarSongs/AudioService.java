/*
 * Receives each loaded or expanded playlist through two static hooks whose bodies do nothing.
 */
package com.music.GurnamBhullarSongs;

/**
 * Stand-in for the player service, which is outside this program: it is told of each playlist
 * that was loaded or expanded, and plays nothing.
 */
final class AudioService {
	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}
}
