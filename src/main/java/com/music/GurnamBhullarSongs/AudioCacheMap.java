/*
 * Keeps the cache entries of one cache file in a ConcurrentHashMap keyed by song address, and
 * reads and writes them as a binary file in app-private storage. Setters create a missing entry on
 * demand, while getters answer with a fresh empty CacheItem, so a lookup never adds an entry.
 * AudioCacheSaver and AudioCacheUpdater call save and load on their worker threads, which is why
 * the listeners are volatile and save writes from a copy.
 */
package com.music.GurnamBhullarSongs;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: a CacheItem for each song address (the key). Every status
 * change goes to statusListener, and a file that the map deletes itself goes to deleteListener.
 */
public class AudioCacheMap {
	/**
	 * Told after setPath has tried to delete a replaced file, with whether the delete succeeded.
	 */
	interface AudioCacheMapListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	/**
	 * Stands for "no map yet"; AudioCacheService puts a map of its own in its place.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	volatile AudioCacheInterface.StatusCallback statusListener;
	volatile AudioCacheMapListener deleteListener;
	/**
	 * Concurrent so that save, on a worker thread, can copy it while setters change it.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap() {
	}

	AudioCacheMap(AudioCacheMapListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads the app's private file filename. It throws FileNotFoundException when the file is
	 * absent, and stops reading when task is cancelled.
	 */
	void load(Context context, String filename, CancelableTask task) throws IOException {
		// File layout, which save writes in the same order: an int count, then for each entry the
		// key, path, inCache flag, status name and progress.
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			int count = in.readInt();
			// A cancel stops early and leaves the entries read so far in the map; an entry already
			// present under the same key is replaced.
			for (int i = 0; (i < count) && !task.isCancelled(); i++) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.path = in.readUTF();
				item.inCache = in.readBoolean();
				// valueOf throws IllegalArgumentException on a status name the enum lacks.
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.progress = in.readInt();
				items.put(key, item);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the map to the app's private file filename, unless task is already cancelled.
	 */
	void save(Context context, String filename, CancelableTask task) throws IOException {
		if (task.isCancelled()) return;
		// Writing from a copy keeps the count written equal to the entries written, even if the
		// map changes meanwhile.
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeBoolean(item.inCache);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
	}

	boolean hasEntry(String key) {
		// A null key gives false instead of the NullPointerException that ConcurrentHashMap throws
		// for null keys.
		return ((null != key) && items.containsKey(key));
	}

	/**
	 * Creates and keeps a default entry for an unknown key; a null key throws, since
	 * ConcurrentHashMap rejects null keys.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (null == item) {
			item = new CacheItem();
			items.put(key, item);
		}
		return (item);
	}

	void setStatus(String key, CacheItem.CacheStatus status) {
		entry(key).status = status;
		// Read once into a local, so a listener cleared on another thread between the check and
		// the call is never called as null.
		AudioCacheInterface.StatusCallback listener = statusListener;
		if (null != listener) listener.onStatusChanged(key, status);
	}

	void setFlag(String key, boolean inCache) {
		entry(key).inCache = inCache;
	}

	void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	boolean isCached(String key) {
		return (getCacheItem(key).inCache);
	}

	/**
	 * "" for a key the map does not know.
	 */
	String getFilePath(String key) {
		return (getCacheItem(key).path);
	}

	CacheItem getCacheItem(String key) {
		CacheItem item = (null != key) ? items.get(key) : null;
		// The fallback item is new on every call and never stored, so changing it does not touch
		// the map.
		return ((null != item) ? item : CacheItem.empty());
	}

	/**
	 * The cache folder under Android's public Music directory.
	 */
	String getDirectory() {
		return (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath());
	}

	/**
	 * A path in the cache folder that no file has yet, ending as the key's file name does.
	 */
	String newPath(String key) {
		// Example: key ".../song.mp3" whose hashCode is 255, with the clock at 1000, first tries
		// "ff_1000.mp3", then "ff_1001.mp3" and so on while the name is taken. A key with no '/'
		// uses the whole key as the name, and a name with no dot gets no extension.
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = (dot < 0) ? "" : name.substring(dot);
		File file;
		long stamp = System.currentTimeMillis();
		do {
			file = new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + (stamp++) + extension);
		} while (file.exists());
		return (file.getAbsolutePath());
	}

	/**
	 * Records the key's file at path. A file that the key had at another path is deleted, and
	 * deleteListener is told.
	 */
	void setPath(String key, String path) {
		CacheItem item = entry(key);
		String oldPath = item.path;
		item.path = path;
		// Nothing is deleted when the old path is empty, as for a new entry, or equals the new
		// one; an old file already gone is skipped without telling the listener.
		if ((oldPath.length() > 0) && !oldPath.equals(path)) {
			File oldFile = new File(oldPath);
			if (oldFile.exists()) {
				boolean deleted = oldFile.delete();
				AudioCacheMapListener listener = deleteListener;
				if (null != listener) listener.onDeleteResult(key, oldPath, deleted);
			}
		}
	}

	/**
	 * Takes in the entries of other: those this map lacks, and those that other has in the cache.
	 */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			// Entries are shared, not copied, so later changes through either map show in both.
			// Example: if this map has key K not in cache and other has K in cache, other's entry
			// replaces it; if other's K is not in cache, this map's entry stays.
			if (!items.containsKey(entry.getKey()) || entry.getValue().inCache) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}
}
