/*
 * Exercises the playlist manager service through Host. The first launch expands and saves the
 * playlist, and a restart only loads it. LOAD and EXPAND intents report their outcome in a STATUS
 * extra on one of the recorded broadcasts. Cancellation and each load outcome (fresh, stale, not
 * found, error) are driven by intents sent directly.
 */
package com.music.GurnamBhullarSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Actions and broadcasts both hang off this prefix, with "action." or "broadcast." after it.
	 */
	private static final String PREFIX = Audio552486_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.music.GurnamBhullarSongs.PlaylistManager.extra.";
	private Host host;
	private List<Intent> seen;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Registered before any intent, so the broadcasts of the first launch are caught.
		seen = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
				PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
	}

	@After
	public void tearDown() {
		host.close();
	}

	private ListView launch() throws Exception {
		final ListView list = host.launch().findViewById(R.id.songs);
		host.runUntil(() -> list.getCount() == 3);
		return (list);
	}

	private Intent send(String action, String filename) {
		Intent intent = new Intent(PREFIX + "action." + action, null, host.application, Audio552486_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return (intent);
	}

	/**
	 * Clears seen first, so await finds this request's broadcast and not an earlier one of the
	 * same action; the intent runs only once await dispatches it.
	 */
	private String status(Intent intent, String broadcast) throws Exception {
		seen.clear();
		host.application.startService(intent);
		return (host.await(seen, PREFIX + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void firstStartExpandsAndSavesTheSongsAndALaterStartLoadsThem() throws Exception {
		ListView list = launch();
		// The first launch has no saved playlist, so it expands from resources and then saves.
		assertNotNull(host.await(seen, PREFIX + "broadcast.PLAYLIST_SAVED"));
		Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(2);
		assertEquals("Radio", row.get("title"));
		assertEquals("A placeholder stream", row.get("description"));
		// The third item's uri joins the songs server address and radio.mp3.
		assertEquals(host.application.getString(R.string.songs_server) + "radio.mp3", Audio552486_PlaylistManager.getCurrentPlaylist().items.get(2).uri);

		host.close();
		host = new Host();
		// A fresh list for the restart; only these two actions matter here.
		seen = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED");
		list = launch();
		// A restart loads the saved playlist and never expands, so LOADED is the only broadcast.
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", seen.get(0).getAction());
		assertEquals(1, seen.size());
		assertEquals("Morning Song", ((Map<?, ?>) list.getItemAtPosition(0)).get("title"));
	}

	@Test
	public void loadAnswersFreshStaleNotFoundOrErrorLoading() throws Exception {
		Audio552486_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "http://songs/")
				.expand(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "" }, new String[] { "file" }).create());
		host.application.startService(send("SAVE", "test.playlist"));
		host.await(seen, PREFIX + "broadcast.PLAYLIST_SAVED");
		// Lets the saved file age past 10 ms, so a 10 ms limit below counts it as STALE while
		// 60000 ms still finds it FRESH.
		Thread.sleep(20);

		Intent load = send("LOAD", "test.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
		status(load, "PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, Audio552486_PlaylistManager.getStatus(host.application));
		assertEquals("http://songs/a.mp3", Audio552486_PlaylistManager.getCurrentPlaylist().items.get(0).uri);
		// The same intent with a 10 ms limit: the file, at least 20 ms old, is too old.
		assertEquals("STALE", status(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), "PLAYLIST_NOT_LOADED"));
		assertEquals("NOT_FOUND", status(send("LOAD", "missing.playlist"), "PLAYLIST_NOT_LOADED"));
		// An empty file name is reported as ERROR_LOADING on the ERROR broadcast, not as
		// NOT_FOUND.
		assertEquals("ERROR_LOADING", status(send("LOAD", ""), "ERROR"));
	}

	@Test
	public void cancelStopsLoadAndExpand() throws Exception {
		Audio552486_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "http://songs/").create());
		// CANCEL is queued before LOAD and dispatched first, yet it still stops both the following
		// LOAD and the following EXPAND.
		host.application.startService(new Intent(PREFIX + "action.CANCEL", null, host.application, Audio552486_PlaylistManager.class));
		assertEquals("CANCELLED_LOADING", status(send("LOAD", "test.playlist"), "ERROR"));
		Intent expand = send("EXPAND", "test.playlist");
		// EXPAND needs the resource array of song files.
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.song_files);
		assertEquals("CANCELLED_EXPANDING", status(expand, "ERROR"));
	}
}
