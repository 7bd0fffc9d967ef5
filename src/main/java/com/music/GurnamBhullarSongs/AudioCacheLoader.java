package com.music.GurnamBhullarSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * <code>AudioCacheLoader</code> is an <code>IntentService</code> to load the audio cache from a
 * given file.<br/>
 * <br/>
 * It broadcasts one of the following messages:<br/>
 * <ol>
 * <li><code>com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.LOADED</code><br/>
 * <code>com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.ERROR</code><br/>
 * <code>com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.CANCELLED</code><br/>
 * <code>com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND</code></li>
 * </ol>
 * 
 *
 */

public class AudioCacheLoader extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the worker thread but cancelled from the main thread, so it is volatile. A CANCEL
	 * arriving before any load has started finds it null.
	 */
	private volatile CancelableTask	cancelToken;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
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
  public int onStartCommand(Intent intent, int flags, int startId) {
	  if (null != intent) {
		  String action = intent.getAction();
		  // Caught before queueing so the cancel reaches the running load. Loads queued behind it
		  // still run. The intent is still passed to super; without a FILENAME extra it later
		  // yields an ERROR broadcast, and the service stops itself once its queue is empty.
		  if ((null != action) && (action.equals("com.music.GurnamBhullarSongs.AudioCacheLoader.action.CANCEL"))) {
			  if (null != cancelToken) cancelToken.cancel();
		  }
	  }
      return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	  // Every broadcast copies the request's extras so receivers can match it to their request.
	  final String filename = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FILENAME");
	  Intent broadcastIntent;

	  if ((null != filename) && (filename.length() > 0)) {
		  // Each request gets a fresh token, so an earlier cancel does not carry over.
		  cancelToken = new CancelFlag();
		  AudioCacheMap cache;
		  try {
			  cache = new AudioCacheMap();
			  cache.load(this, filename, cancelToken);

			  // A cancelled load is never put into AudioCacheService, even if data was read.
			  if (cancelToken.isCancelled()) {
				  broadcastIntent = new Intent();
				  broadcastIntent.setAction("com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.CANCELLED");
				  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				  if (null != intent) broadcastIntent.putExtras(intent.getExtras());
				  broadcastIntent.putExtra("com.music.GurnamBhullarSongs.extra.FILENAME", filename);
				  broadcastManager.sendBroadcast(broadcastIntent);
				  return;
			  }

			  AudioCacheService.putCache(filename, cache);

			  broadcastIntent = new Intent();
			  broadcastIntent.setAction("com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.LOADED");
			  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			  if (null != intent) broadcastIntent.putExtras(intent.getExtras());
			  broadcastManager.sendBroadcast(broadcastIntent);
			  return;
		  } catch (FileNotFoundException e) {
			  broadcastIntent = new Intent();
			  broadcastIntent.setAction("com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			  if (null != intent) broadcastIntent.putExtras(intent.getExtras());
			  broadcastManager.sendBroadcast(broadcastIntent);
			  return;
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
	  }

	  broadcastIntent = new Intent();
	  broadcastIntent.setAction("com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.ERROR");
	  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	  if (null != intent) broadcastIntent.putExtras(intent.getExtras());
	  broadcastManager.sendBroadcast(broadcastIntent);
  }
}
