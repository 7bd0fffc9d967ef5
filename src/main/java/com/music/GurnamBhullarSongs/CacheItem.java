/*
 * A mutable record with the defaults of an unknown entry: empty path, not in cache, READY,
 * progress 0.
 */
package com.music.GurnamBhullarSongs;

/**
 * One entry of an AudioCacheMap: where the song's file is, whether it is in the cache, and the
 * state and progress of its download.
 */
public class CacheItem {
	/**
	 * Statuses are stored in the cache file by name, so renaming one makes older files fail to
	 * load.
	 */
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	boolean inCache;
	CacheStatus status = CacheStatus.READY;
	int progress;

	/**
	 * An item for a key that no map holds.
	 */
	static CacheItem empty() {
		return (new CacheItem());
	}
}
