/*
 * Marks one key as downloaded in a cache file and saves that file, on the IntentService worker
 * thread. It prefers the map AudioCacheService has registered for the file, so that map sees the
 * change too; otherwise it reads the file into a new map first. The result goes out as a local
 * broadcast that copies the request's extras, so a receiver can tell which key it concerns.
 */
package com.music.GurnamBhullarSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * <code>AudioCacheUpdater</code> is an <code>IntentService</code> that records a finished download
 * in another cache file: <code>com.music.GurnamBhullarSongs.AudioCacheUpdater.action.SET_DOWNLOADED</code>
 * marks <code>extra.KEY</code> downloaded at <code>extra.PATH</code> in the cache file
 * <code>extra.AUDIO_CACHE_FILENAME</code> (its registered map, else the one read from the file)
 * and saves that file.<br/>
 * <br/>
 * It broadcasts <code>com.music.GurnamBhullarSongs.AudioCacheUpdater.broadcast.SAVED</code>,
 * <code>CANCELLED</code> or <code>ERROR</code>, each with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	private LocalBroadcastManager broadcastManager;
	private volatile CancelableTask cancelToken;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Started with startForegroundService, so it has to enter the foreground.
		startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}

	@Override
	public void onDestroy() {
		if (null != cancelToken) {
			cancelToken.cancel();
			cancelToken = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.KEY");
		final String path = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.PATH");
		String action = "com.music.GurnamBhullarSongs.AudioCacheUpdater.broadcast.ERROR";
		// Any other action or a missing extra skips the work and leaves the ERROR broadcast.
		if ("com.music.GurnamBhullarSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
				&& (null != filename) && (null != key) && (null != path)) {
			final CancelableTask token = new CancelFlag();
			cancelToken = token;
			try {
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if (null == cache) {
					cache = new AudioCacheMap();
					// A missing file throws FileNotFoundException, an IOException, so the update
					// ends in ERROR instead of starting a new file.
					cache.load(this, filename, token);
				}
				// setPath deletes a file the key had at a different path; setStatus goes last, so
				// a status listener sees path and flag already set.
				cache.setPath(key, path);
				cache.setFlag(key, true);
				cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				// If cancelled by now, nothing is written, but the map in memory has already
				// changed.
				cache.save(this, filename, token);
				action = token.isCancelled() ? "com.music.GurnamBhullarSongs.AudioCacheUpdater.broadcast.CANCELLED" : "com.music.GurnamBhullarSongs.AudioCacheUpdater.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (null != intent.getExtras()) broadcast.putExtras(intent.getExtras());
		broadcastManager.sendBroadcast(broadcast);
	}
}
