/*
 * Holds the callback through which a cache reports each entry's new status.
 */
package com.music.GurnamBhullarSongs;

/**
 * What an audio cache tells of its entries.
 */
public interface AudioCacheInterface {
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
	}
}
