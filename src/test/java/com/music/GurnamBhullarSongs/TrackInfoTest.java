/*
 * Checks the track info that a tap on a song shows: the item's title and description, plus a
 * stream's current title or the tag of a cached file. It also tests TrackInfoRequest's result and
 * error codes against the songs server, and TrackInfo.read on the files in stubs. setUp launches
 * the activity through Host and waits for three rows and the bound cache service.
 */
package com.music.GurnamBhullarSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private Host host;
	private String server;
	private Audio552486 activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		server = host.application.getString(R.string.songs_server);
		activity = host.launch();
		list = activity.findViewById(R.id.songs);
		host.runUntil(() -> (list.getChildCount() == 3) && (null != activity.audioCacheService));
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * Taps a song and returns the text of the track info dialog that follows the progress dialog.
	 */
	private String tap(int position) throws Exception {
		// Reset so the wait below is for this tap and not an earlier one.
		activity.trackInfoLoaded = false;
		list.performItemClick(list.getChildAt(position), position, position);
		// The progress dialog appears at once; the info dialog becomes the latest dialog only
		// after loading.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.runUntil(() -> activity.trackInfoLoaded);
		return (shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void aTapShowsTitleAndDescriptionAStreamTitleOrACachedTag() throws Exception {
		// evening.mp3 is not cached, so only the title and description show.
		assertEquals("Title: Evening Song\n\nAnother placeholder song", tap(1));
		// Radio's item is a stream, so its StreamTitle is added as Now playing.
		assertEquals("Title: Radio\nNow playing: Placeholder Band - Radio\n\nA placeholder stream", tap(2));

		Intent download = new Intent("com.music.GurnamBhullarSongs.AudioCache.action.DOWNLOAD", null, activity, AudioCacheService.class);
		activity.startService(download.putExtra("com.music.GurnamBhullarSongs.extra.FROM_URI", server + "morning.mp3"));
		// Waits for DOWNLOADED so the tap reads the tag from the cached copy.
		host.runUntil(() -> activity.audioCacheService.getItem(server + "morning.mp3").status == CacheItem.CacheStatus.DOWNLOADED);
		assertEquals("Title: Morning Song\nArtist: Placeholder Artist\nAlbum: Placeholder Album\nYear: 2001\n\nA placeholder song", tap(0));
	}

	@Test
	public void aStreamThatAnswersAPageGivesTheToastAndKeepsThePage() throws Exception {
		// A stream item whose address answers with a page makes TrackInfoRequest report -1; the
		// page text is kept and a toast is shown, with no info dialog.
		activity.requestTrackInfo(new AudioItem("Page", "", server + "page.html", "stream"));
		host.runUntil(() -> null != ShadowToast.getTextOfLatestToast());
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.lastBadHtml.contains("This is a page, not a song."));
		assertFalse(activity.trackInfoLoaded);
	}

	/**
	 * Keeps whatever the last call reported; one instance is reused, so fields from earlier
	 * requests remain until overwritten.
	 */
	private static final class Answer implements TrackInfoRequest.Callback {
		String title;
		String html;
		int rc;

		@Override
		public void onResult(TrackResult result) {
			title = result.streamTitle;
		}

		@Override
		public void onError(String html, int rc) {
			this.html = html;
			this.rc = rc;
		}
	}

	@Test
	public void requestAnswersTitlePageErrorStatusOrFailure() {
		Answer answer = new Answer();
		assertTrue(new TrackInfoRequest(server + "evening.mp3", answer).execute());
		assertEquals("Placeholder Artist - Evening Song", answer.title);

		// page.html has no icy-metaint header, so its body comes back as html.
		assertFalse(new TrackInfoRequest(server + "page.html", answer).execute());
		assertEquals(-1, answer.rc);
		assertTrue(answer.html.contains("not a song"));

		// A 404 takes the error-stream path, with html holding the server's error page.
		assertFalse(new TrackInfoRequest(server + "missing.mp3", answer).execute());
		assertEquals(-3, answer.rc);
		assertTrue(answer.html.contains("Not found"));

		host.close();
		// With the server stopped the connection fails, giving -4 and no html.
		assertFalse(new TrackInfoRequest(server + "radio.mp3", answer).execute());
		assertEquals(-4, answer.rc);
		assertNull(answer.html);
	}

	@Test
	public void aFileWithoutATagHasNoTrackInfo() {
		// Neither a file without an ID3v1 tag nor one that can't be read yields info.
		assertNull(TrackInfo.read("stubs/songs/page.html"));
		assertNull(TrackInfo.read("stubs/songs/absent.mp3"));
		assertEquals("2002", TrackInfo.read("stubs/songs/evening.mp3").year);
	}
}
