package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the songs server, which can't be had here: a small HTTP server (JDK
 * com.sun.net.httpserver) that serves the files of a folder of placeholder songs at the address
 * of the app's songs_server setting. Asked with "Icy-MetaData: 1", it serves a song as an ICY
 * (Shoutcast) stream instead, whose StreamTitle "artist - title" is read from the song file's
 * ID3v1 tag. The tests and the launcher start it.
 */
public final class SongsServer {
	/**
	 * Audio bytes before each metadata block of a stream.
	 */
	static final int METAINT = 1024;
	private final HttpServer server;

	public SongsServer(String address, File folder) throws IOException {
		final URI uri = URI.create(address);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath(), exchange -> {
			try {
				serve(exchange, new File(folder, exchange.getRequestURI().getPath().substring(uri.getPath().length())));
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static void serve(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		if (file.getName().endsWith(".html")) {
			send(exchange, 200, "text/html; charset=utf-8", data);
		} else if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
			stream(exchange, data);
		} else {
			send(exchange, 200, "audio/mpeg", data);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	/**
	 * The song's audio in blocks of METAINT bytes, each followed by a metadata block: its length
	 * in 16 byte units, then "StreamTitle='artist - title';" padded with NULs.
	 */
	private static void stream(HttpExchange exchange, byte[] data) throws IOException {
		int tag = data.length - 128;
		byte[] title = ("StreamTitle='" + field(data, tag + 33) + " - " + field(data, tag + 3) + "';").getBytes(StandardCharsets.UTF_8);
		int units = (title.length + 15) / 16;
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		for (int offset = 0; offset + METAINT <= tag; offset += METAINT) {
			out.write(data, offset, METAINT);
			out.write(units);
			out.write(Arrays.copyOf(title, units * 16));
		}
	}

	/**
	 * A 30 byte text field of an ID3v1 tag, up to its first NUL.
	 */
	private static String field(byte[] data, int offset) {
		String text = new String(data, offset, 30, StandardCharsets.ISO_8859_1);
		int end = text.indexOf('\0');
		return (((end < 0) ? text : text.substring(0, end)).trim());
	}
}
