/*
 * Reads the ID3v1 block at a file's end into three trimmed strings. It returns null when the file
 * has no such block or reading fails.
 */
package com.music.GurnamBhullarSongs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Artist, album and year from a file's ID3v1 tag: its last 128 bytes, "TAG", then title (30),
 * artist (30), album (30) and year (4).
 */
final class TrackInfo {
	String artist = "";
	String album = "";
	String year = "";

	/**
	 * Returns null when the file has no tag or can't be read.
	 */
	static TrackInfo read(String path) {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			// A file shorter than the 128-byte block can't hold a tag, and seeking to a negative
			// offset would fail.
			if (file.length() < 128) return (null);
			byte[] tag = new byte[128];
			file.seek(file.length() - 128);
			file.readFully(tag);
			if (!"TAG".equals(field(tag, 0, 3))) return (null);
			TrackInfo trackInfo = new TrackInfo();
			// The offsets follow the layout: 3 bytes for "TAG" plus 30 for the title give 33, and
			// each later field starts 30 bytes on, at 63 and 93.
			trackInfo.artist = field(tag, 33, 30);
			trackInfo.album = field(tag, 63, 30);
			trackInfo.year = field(tag, 93, 4);
			return (trackInfo);
		} catch (IOException e) {
			return (null);
		}
	}

	/**
	 * A text field of the tag, up to its first NUL and without padding.
	 */
	private static String field(byte[] tag, int offset, int length) {
		// ISO-8859-1 maps each byte to exactly one char, so indexes into the text match byte
		// offsets in the tag.
		String text = new String(tag, offset, length, StandardCharsets.ISO_8859_1);
		int end = text.indexOf('\0');
		return (((end < 0) ? text : text.substring(0, end)).trim());
	}
}
