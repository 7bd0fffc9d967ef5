/*
 * Downloads one file per request on the IntentService worker thread, streaming the HTTP response
 * body to disk and sending local broadcasts at each stage. A request missing its extras gets only
 * ERROR; any other gets DOWNLOADING, then PROGRESS after every buffer written, then one of
 * DOWNLOADED, CANCELLED or ERROR. Cancelling works through a shared token: onStartCommand or
 * onDestroy sets it on the main thread, and the copy loop checks it before each read.
 */
package com.music.GurnamBhullarSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * <code>FileDownloader</code> is an <code>IntentService</code> that GETs
 * <code>extra.FROM_URI</code> (with <code>extra.ACCEPT_HEADER</code>) into the file
 * <code>extra.TO_PATH</code>, refusing a Content-Type listed in
 * <code>extra.UNACCEPTABLE_MIME_TYPES</code>.<br/>
 * <br/>
 * It broadcasts locally, each with the request's extras:<br/>
 * <code>com.music.GurnamBhullarSongs.FileDownloader.broadcast.DOWNLOADING</code>,
 * <code>PROGRESS</code> (<code>extra.PROGRESS_BYTES</code>, <code>extra.TOTAL_BYTES</code>),
 * <code>DOWNLOADED</code>, <code>CANCELLED</code> and <code>ERROR</code>
 * (<code>extra.ERROR_MESSAGE</code>).
 */
public class FileDownloader extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the worker thread but cancelled from the main thread.
	 */
	private volatile CancelableTask cancelToken;

	public FileDownloader() {
		super("FileDownloader");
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
		// Caught before queueing so the cancel reaches the running download.
		if ((null != intent) && "com.music.GurnamBhullarSongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Cancels only the download whose token is current, which is the one running now.
			if (null != cancelToken) cancelToken.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fromUri = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.TO_PATH");
		// Without a source or a target there is nothing to fetch; the ERROR carries an empty
		// message.
		if ((null == fromUri) || (null == toPath)) {
			broadcastError(intent, "");
			return;
		}
		final CancelableTask token = new CancelFlag();
		// Set before any network work, so a cancel that arrives during connect is seen by the copy
		// loop.
		cancelToken = token;
		final File file = new File(toPath);
		HttpURLConnection connection = null;
		try {
			broadcastManager.sendBroadcast(newBroadcast(intent, "com.music.GurnamBhullarSongs.FileDownloader.broadcast.DOWNLOADING"));
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.ACCEPT_HEADER");
			if (null != accept) connection.setRequestProperty("Accept", accept);
			// getResponseCode sends the request; any status but 200, 206 included, is reported as
			// an error before the target file is opened.
			int rc = connection.getResponseCode();
			if (rc != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, getString(R.string.download_http_error, rc));
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.music.GurnamBhullarSongs.extra.UNACCEPTABLE_MIME_TYPES");
			// Example: Content-Type "Text/HTML; charset=utf-8" is reduced to "text/html" before
			// the lookup, so the list's entries must be lower-case and without parameters.
			if ((null != type) && (null != unacceptable) && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				broadcastError(intent, getString(R.string.download_refused_type, type));
				return;
			}
			// -1 when the server sends no length; it is passed on unchanged in TOTAL_BYTES.
			long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			InputStream in = connection.getInputStream();
			// Opening truncates any file already at toPath.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// The token is checked before each read, so a cancel takes effect after at most
				// one more buffer; read returning -1 at end of stream ends the loop.
				while (!token.isCancelled() && ((count = in.read(buffer)) > 0)) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// One PROGRESS broadcast per buffer, carrying the running and total byte
					// counts.
					Intent progress = newBroadcast(intent, "com.music.GurnamBhullarSongs.FileDownloader.broadcast.PROGRESS");
					progress.putExtra("com.music.GurnamBhullarSongs.extra.PROGRESS_BYTES", progressBytes);
					progress.putExtra("com.music.GurnamBhullarSongs.extra.TOTAL_BYTES", totalBytes);
					broadcastManager.sendBroadcast(progress);
				}
			} finally {
				out.close();
				in.close();
			}
			if (token.isCancelled()) {
				// The partial file is deleted before CANCELLED is sent.
				file.delete();
				broadcastManager.sendBroadcast(newBroadcast(intent, "com.music.GurnamBhullarSongs.FileDownloader.broadcast.CANCELLED"));
			} else {
				broadcastManager.sendBroadcast(newBroadcast(intent, "com.music.GurnamBhullarSongs.FileDownloader.broadcast.DOWNLOADED"));
			}
		} catch (IOException e) {
			// Also reached for a malformed URL, as MalformedURLException is an IOException; the
			// partial file is deleted.
			file.delete();
			broadcastError(intent, e.toString());
		} finally {
			if (null != connection) connection.disconnect();
		}
	}

	/**
	 * A broadcast that carries the request's extras, so receivers can match it to their request.
	 */
	private static Intent newBroadcast(Intent request, String action) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (null != request.getExtras()) broadcast.putExtras(request.getExtras());
		return (broadcast);
	}

	private void broadcastError(Intent request, String errorMessage) {
		Intent broadcast = newBroadcast(request, "com.music.GurnamBhullarSongs.FileDownloader.broadcast.ERROR");
		broadcast.putExtra("com.music.GurnamBhullarSongs.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}
}
