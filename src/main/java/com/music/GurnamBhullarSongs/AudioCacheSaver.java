/*
 * Saves a registered cache map to its file on the IntentService worker thread, one request at a
 * time, and reports the outcome by local broadcast. The map comes from AudioCacheService.getCache
 * by file name, so a file with no registered map gives ERROR without touching the file.
 */
package com.music.GurnamBhullarSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * <code>AudioCacheSaver</code> is an <code>IntentService</code> that writes the map registered as
 * <code>AudioCacheService.getCache(extra.FILENAME)</code> to that private file.<br/>
 * <br/>
 * It broadcasts <code>com.music.GurnamBhullarSongs.AudioCacheSaver.broadcast.SAVED</code>,
 * <code>CANCELLED</code> or <code>ERROR</code>, each with <code>extra.FILENAME</code>.
 */
public class AudioCacheSaver extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Token of the save in progress; onDestroy cancels it from the main thread, hence volatile.
	 */
	private volatile CancelableTask cancelToken;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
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
		final String filename = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FILENAME");
		final AudioCacheMap cache = AudioCacheService.getCache(filename);
		// Stays ERROR when no map is registered or save throws.
		String action = "com.music.GurnamBhullarSongs.AudioCacheSaver.broadcast.ERROR";
		if (null != cache) {
			final CancelableTask token = new CancelFlag();
			cancelToken = token;
			try {
				cache.save(this, filename, token);
				// CANCELLED is reported whenever the token is cancelled by now, even if save had
				// already passed its single check and written the file.
				action = token.isCancelled() ? "com.music.GurnamBhullarSongs.AudioCacheSaver.broadcast.CANCELLED" : "com.music.GurnamBhullarSongs.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.music.GurnamBhullarSongs.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
}
