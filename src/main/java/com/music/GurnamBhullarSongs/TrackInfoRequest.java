/*
 * Fetches a stream's current title in one blocking HTTP call and tells the callback once per call.
 * It first checks the status, then the metaint header, then skips the first audio chunk and reads
 * only the first metadata block. Every outcome other than a found title maps to one of the four
 * negative codes.
 */
package com.music.GurnamBhullarSongs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a Shoutcast/ICY stream for its current title. The request carries "Icy-MetaData: 1"; the
 * answer's "icy-metaint" header tells how many audio bytes come before each metadata block, a
 * length byte (times 16) and text such as "StreamTitle='Artist - Title';".
 */
final class TrackInfoRequest {
	interface Callback {
		void onResult(TrackResult result);

		/**
		 * rc -1: the answer is a page, not a stream, and html is its text; -2: the metadata has no
		 * StreamTitle; -3: an HTTP error status, and html is its text; -4: the request failed.
		 */
		void onError(String html, int rc);
	}

	private final String url;
	private final Callback callback;

	TrackInfoRequest(String url, Callback callback) {
		this.url = url;
		this.callback = callback;
	}

	/**
	 * Runs the request on the calling thread and tells the callback. Returns true when it had a
	 * result.
	 */
	boolean execute() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			// getResponseCode sends the request; for an error status the body comes from the error
			// stream, which can be null and then reads as "".
			if (connection.getResponseCode() >= 400) {
				callback.onError(readText(connection.getErrorStream()), -3);
				return (false);
			}
			// Without this header the server answered as an ordinary resource, so its body is
			// passed on as text.
			String metaint = connection.getHeaderField("icy-metaint");
			if (null == metaint) {
				callback.onError(readText(connection.getInputStream()), -1);
				return (false);
			}
			DataInputStream in = new DataInputStream(connection.getInputStream());
			// Skips the first metaint audio bytes; a stream that ends sooner throws EOFException,
			// which is reported as -4.
			in.readFully(new byte[Integer.parseInt(metaint.trim())]);
			// The length byte counts 16-byte units, so 3 means 48 bytes; a 0 gives empty text and
			// so -2.
			byte[] metadata = new byte[in.readUnsignedByte() * 16];
			in.readFully(metadata);
			String text = new String(metadata, StandardCharsets.UTF_8);
			int start = text.indexOf("StreamTitle='");
			int end = (start < 0) ? -1 : text.indexOf("';", start);
			if (end < 0) {
				callback.onError(null, -2);
				return (false);
			}
			// 13 is the length of "StreamTitle='", so the title runs from just after that quote up
			// to the "';".
			callback.onResult(new TrackResult(text.substring(start + 13, end)));
			return (true);
		} catch (IOException | NumberFormatException e) {
			// A non-numeric icy-metaint header also ends here.
			callback.onError(null, -4);
			return (false);
		} finally {
			// Runs on every path, including after the callback has been told.
			if (null != connection) connection.disconnect();
		}
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it; a null stream gives the empty string.
	 */
	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		if (null != in) {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0) text.write(buffer, 0, count);
			in.close();
		}
		return (text.toString("UTF-8"));
	}
}
