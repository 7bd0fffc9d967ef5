/*
 * Models a playlist and the two ways one is built: PlaylistLoader reads or writes it as a binary
 * record in app-private storage, and PlaylistExpander builds the song list from parallel arrays,
 * joining each song's address from prefix, path, file name and suffix. Both helpers keep a
 * volatile state that another thread sets to CANCELLED to stop them between songs. The
 * Playlist(PlaylistLoader, Context) constructor copies what a loader read, sharing its AudioItem
 * objects.
 */
package com.music.GurnamBhullarSongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A playlist: its id, the parts that make each song's address (prefix + path + file + suffix),
 * its flags and its songs.
 */
final class Playlist {
	/**
	 * Address parts and flags; empty strings and 0 until a loader or expander sets them.
	 */
	String playlistId = "";
	String prefix = "";
	String prefix2 = "";
	String path = "";
	String suffix = "";
	int flags;
	final ArrayList<AudioItem> items = new ArrayList<>();

	private Playlist() {
	}

	/**
	 * The playlist that loader has read.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		// Fields are copied and items becomes a new list of the same songs, so later changes to
		// the loader's list do not show here.
		final Playlist read = loader.playlist;
		playlistId = read.playlistId;
		prefix = read.prefix;
		prefix2 = read.prefix2;
		path = read.path;
		suffix = read.suffix;
		flags = read.flags;
		items.addAll(read.items);
	}

	/**
	 * Reads a playlist from, or writes one to, a file: the time it was written, the playlist's
	 * fields, then its songs.
	 */
	static final class PlaylistLoader {
		enum LoaderState { LOADING, SAVING, CANCELLED, FINISHED, FAILED }

		/**
		 * Set to CANCELLED from another thread to stop a load.
		 */
		volatile LoaderState state = LoaderState.FINISHED;
		/**
		 * When the file was written, in milliseconds since the epoch.
		 */
		long timestamp;
		/**
		 * The playlist that load fills and write reads from; a new, empty one for the no-argument
		 * constructor.
		 */
		private final Playlist playlist;

		PlaylistLoader() {
			this(new Playlist());
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isRunning() {
			// CANCELLED, FINISHED and FAILED all count as not running; a new loader starts as
			// FINISHED.
			return ((state == LoaderState.LOADING) || (state == LoaderState.SAVING));
		}

		/**
		 * Reads the app's private file filename; FileNotFoundException when it is absent.
		 */
		void load(Context context, String filename) throws IOException {
			// Loads into the loader's own playlist without clearing it, so a second load appends
			// its songs after the first's.
			state = LoaderState.LOADING;
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				// Same order as write: timestamp, id, prefix, prefix2, path, suffix, flags, count,
				// then four strings per song.
				timestamp = in.readLong();
				playlist.playlistId = in.readUTF();
				playlist.prefix = in.readUTF();
				playlist.prefix2 = in.readUTF();
				playlist.path = in.readUTF();
				playlist.suffix = in.readUTF();
				playlist.flags = in.readInt();
				int count = in.readInt();
				// A cancel stops between songs and keeps those read; the state then stays
				// CANCELLED instead of becoming FINISHED.
				for (int i = 0; (i < count) && (state == LoaderState.LOADING); i++) {
					// Java evaluates the four reads left to right, matching the title,
					// description, uri and trackType order that write uses.
					playlist.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				if (state == LoaderState.LOADING) state = LoaderState.FINISHED;
			} catch (IOException e) {
				// FAILED covers a missing file too, as openFileInput throws FileNotFoundException
				// inside the try.
				state = LoaderState.FAILED;
				throw (e);
			} finally {
				if (null != in) in.close();
			}
		}

		/**
		 * Writes to the caller's stream, which the caller opens and closes; a null in any string
		 * field makes writeUTF throw.
		 */
		void write(DataOutputStream out) throws IOException {
			// The timestamp is taken at write time and kept, so it equals what a later load reads
			// back.
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			out.writeUTF(playlist.playlistId);
			out.writeUTF(playlist.prefix);
			out.writeUTF(playlist.prefix2);
			out.writeUTF(playlist.path);
			out.writeUTF(playlist.suffix);
			out.writeInt(playlist.flags);
			out.writeInt(playlist.items.size());
			for (AudioItem item : playlist.items) {
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				out.writeUTF(item.uri);
				out.writeUTF(item.trackType);
			}
		}
	}

	/**
	 * Builds a playlist's songs from rows of files, titles, descriptions and track types.
	 */
	static final class PlaylistExpander {
		enum ExpanderState { PENDING, RUNNING, CANCELLED, FINISHED }

		/**
		 * Set to CANCELLED from another thread to stop an expansion.
		 */
		volatile ExpanderState state = ExpanderState.PENDING;
		final String playlistId;
		String prefix;
		String path = "";
		String suffix = "";
		int flags;
		/**
		 * Songs expanded so far; create copies them into each playlist it makes.
		 */
		private final ArrayList<AudioItem> items = new ArrayList<>();

		PlaylistExpander(String playlistId, String prefix) {
			this.playlistId = playlistId;
			this.prefix = prefix;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return (state == ExpanderState.CANCELLED);
		}

		/**
		 * Adds one song a row, until cancelled.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only PENDING moves to RUNNING, so a cancel before expand keeps CANCELLED and adds
			// nothing; a second call from FINISHED adds the rows again and leaves the state
			// FINISHED.
			if (state == ExpanderState.PENDING) state = ExpanderState.RUNNING;
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				// Example: prefix "p/", path "d/", file "a.mp3" and suffix "" give "p/d/a.mp3".
				// The other arrays need at least files.length entries, or the index throws.
				items.add(new AudioItem(titles[i], descriptions[i], prefix + path + files[i] + suffix, trackTypes[i]));
			}
			if (state == ExpanderState.RUNNING) state = ExpanderState.FINISHED;
			return (this);
		}

		/**
		 * The playlist with the songs expanded so far; its prefix2 is its prefix.
		 */
		Playlist create() {
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.prefix = prefix;
			playlist.prefix2 = prefix;
			playlist.path = path;
			playlist.suffix = suffix;
			playlist.flags = flags;
			// The list is copied, so songs expanded after create() do not reach this playlist.
			playlist.items.addAll(items);
			return (playlist);
		}
	}
}
