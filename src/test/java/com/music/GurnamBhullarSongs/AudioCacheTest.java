/*
 * Drives the audio cache end to end through Host. It covers downloads started from the song list's
 * context menu or by intents, and the broadcasts and toasts they end with. It also covers saving
 * and reloading the item map across a simulated restart, merging another cache file, and failed
 * downloads. Each test records broadcasts before starting work, so none are missed. It waits
 * through Host, so started intents and the main looper actually run.
 */
package com.music.GurnamBhullarSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix for the service's actions and broadcasts; "action." or "broadcast." and a name follow
	 * it.
	 */
	private static final String CACHE = "com.music.GurnamBhullarSongs.AudioCache.";
	private Host host;
	private String server;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		server = host.application.getString(R.string.songs_server);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Waits for three songs, a bound cache service and three laid-out rows; choose needs the rows
	 * as children to open their menus.
	 */
	private ListView launch() throws Exception {
		final Audio552486 activity = host.launch();
		final ListView list = activity.findViewById(R.id.songs);
		host.runUntil(() -> (list.getCount() == 3) && (null != activity.audioCacheService) && (list.getChildCount() == 3));
		return (list);
	}

	/**
	 * Long-presses a song and picks an entry of its context menu (0 Download, 1 Delete).
	 */
	private static void choose(ListView list, int position, int entry) {
		list.showContextMenuForChild(list.getChildAt(position));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
	}

	/**
	 * An explicit intent to AudioCacheService with one string extra; it only runs once Host
	 * dispatches it.
	 */
	private Intent intent(String action, String extra, String value) {
		Intent intent = new Intent(CACHE + "action." + action, null, host.application, AudioCacheService.class);
		return (intent.putExtra("com.music.GurnamBhullarSongs.extra." + extra, value));
	}

	private void send(String action, String extra, String value) {
		host.application.startService(intent(action, extra, value));
	}

	private static byte[] bytes(String path) throws Exception {
		return (Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void downloadIsSavedReloadedAndDeletedThroughTheActivity() throws Exception {
		final String uri = server + "morning.mp3";
		// Waiting for SAVED rather than DOWNLOADED means the map is on disk before the restart
		// below reads it.
		List<Intent> seen = host.record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.SAVED");
		choose(launch(), 0, 0);
		host.await(seen, CACHE + "broadcast.SAVED");
		AudioCacheService service = host.service(AudioCacheService.class);
		String path = service.getPath(uri);
		// The cached file must hold exactly the bytes the songs server sent.
		assertArrayEquals(bytes("stubs/songs/morning.mp3"), bytes(path));
		// The service ran in the foreground under this notification and left the foreground once
		// done.
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("Downloaded " + uri, ShadowToast.getTextOfLatestToast());

		// a new process loads the saved map
		host.close();
		// A new Host clears the statics but keeps the app's files, so only what was saved on disk
		// survives.
		host = new Host();
		seen = host.record(CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED");
		ListView list = launch();
		final AudioCacheService restarted = host.service(AudioCacheService.class);
		// The saved map arrives asynchronously, so the test polls until the entry appears.
		host.runUntil(() -> restarted.isInCache(uri));
		assertEquals(path, restarted.getPath(uri));
		// A second Download of a cached song is answered with ALREADY_IN_CACHE and the existing
		// path instead of a new download.
		choose(list, 0, 0);
		assertEquals(path, host.await(seen, CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra("com.music.GurnamBhullarSongs.extra.TO_PATH"));
		assertTrue(shadowOf(restarted).isForegroundStopped());
		// Entry 1 is Delete: both the file and the cache entry must go.
		choose(list, 0, 1);
		host.await(seen, CACHE + "broadcast.DELETED");
		assertFalse(new File(path).exists());
		assertFalse(restarted.isInCache(uri));
		assertEquals("Deleted " + uri, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPageOrAMissingSongEndsInAnErrorMessageAndNoFile() throws Exception {
		AudioCacheService service = host.service(AudioCacheService.class);
		List<Intent> seen = host.record(CACHE + "broadcast.ERROR");
		// page.html is served as text/html, which must be refused as a song.
		send("DOWNLOAD", "FROM_URI", server + "page.html");
		Intent error = host.await(seen, CACHE + "broadcast.ERROR");
		assertEquals(server + "page.html", error.getStringExtra("com.music.GurnamBhullarSongs.extra.FILE"));
		assertTrue(error.getStringExtra("com.music.GurnamBhullarSongs.extra.ERROR_MESSAGE").contains("text/html"));
		// getPath still names where the file would be stored; nothing may be written there.
		assertFalse(new File(service.getPath(server + "page.html")).exists());
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(server + "page.html").status);

		// Without clearing, await would return the earlier ERROR broadcast.
		seen.clear();
		send("DOWNLOAD", "FROM_URI", server + "missing.mp3");
		error = host.await(seen, CACHE + "broadcast.ERROR");
		assertEquals("Download failed: HTTP 404", error.getStringExtra("com.music.GurnamBhullarSongs.extra.ERROR_MESSAGE"));
		assertFalse(new File(service.getPath(server + "missing.mp3")).exists());
	}

	@Test
	public void saveCacheAndLoadCacheIntents() throws Exception {
		final String uri = server + "evening.mp3";
		AudioCacheService service = host.service(AudioCacheService.class);
		// Set directly, so SAVE_CACHE with an empty name falls back on it, as the FILENAME extra
		// of SAVED shows.
		service.currentFile = "songs.cache";
		service.setItemFlag(uri, true);
		service.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
		List<Intent> seen = host.record(CACHE + "broadcast.SAVED");
		send("SAVE_CACHE", "FILENAME", "");
		assertEquals("songs.cache", host.await(seen, CACHE + "broadcast.SAVED").getStringExtra("com.music.GurnamBhullarSongs.extra.FILENAME"));

		host.close();
		host = new Host();
		final AudioCacheService restarted = host.service(AudioCacheService.class);
		seen = host.record(CACHE + "broadcast.LOADED");
		// In the new process only the file name is given; loading must restore both the current
		// file and each item's status.
		send("LOAD_CACHE", "FILENAME", "songs.cache");
		host.await(seen, CACHE + "broadcast.LOADED");
		assertEquals("songs.cache", restarted.currentFile);
		assertTrue(restarted.isInCache(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, restarted.getItem(uri).status);
	}

	@Test
	public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
		final String old = server + "morning.mp3";
		final String current = server + "evening.mp3";
		// old.cache is written with its own map, independent of the service's current one.
		AudioCacheMap other = new AudioCacheMap();
		other.setFlag(old, true);
		other.save(host.application, "old.cache", new CancelFlag());
		AudioCacheService service = host.service(AudioCacheService.class);
		service.setCurrentFile("current.cache", false);
		service.setItemFlag(current, true);
		List<Intent> seen = host.record(CACHE + "broadcast.LOADED");
		// AudioCacheLoader is started directly with the merge flag rather than through an
		// AudioCacheService action.
		Intent loader = new Intent(host.application, AudioCacheLoader.class);
		loader.putExtra("com.music.GurnamBhullarSongs.extra.FILENAME", "old.cache");
		loader.putExtra("com.music.GurnamBhullarSongs.extra.MERGE_AND_DELETE", true);
		host.application.startService(loader);
		host.await(seen, CACHE + "broadcast.LOADED");
		// After LOADED the service holds the entries of both files.
		assertTrue(service.isInCache(old));
		assertTrue(service.isInCache(current));
		assertTrue(AudioCacheService.isNotFound(host.application, "old.cache"));
		// The merged file may disappear only after the broadcast, hence the polling.
		host.runUntil(() -> !host.application.getFileStreamPath("old.cache").exists());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
		final String uri = server + "morning.mp3";
		AudioCacheService service = host.service(AudioCacheService.class);
		service.setCurrentFile("first.cache", false);
		List<Intent> seen = host.record(CACHE + "broadcast.DOWNLOADED");
		// Called directly, not through startService, so the download starts while first.cache is
		// current; the next line switches files before the test waits for the download's end.
		service.onStartCommand(intent("DOWNLOAD", "FROM_URI", uri), 0, 0);
		service.setCurrentFile("second.cache", false);
		host.await(seen, CACHE + "broadcast.DOWNLOADED");
		// The map of second.cache never gets the item; first.cache on disk does, along with the
		// downloaded bytes.
		assertFalse(service.hasItem(uri));
		AudioCacheMap first = new AudioCacheMap();
		first.load(host.application, "first.cache", new CancelFlag());
		assertTrue(first.isCached(uri));
		assertArrayEquals(bytes("stubs/songs/morning.mp3"), bytes(first.getFilePath(uri)));
	}
}
