/*
 * Shows the current playlist's songs in a list and drives two services: the playlist manager,
 * which loads the saved playlist or expands the base one, and AudioCacheService, which downloads
 * or deletes a song's file. onCreate registers for local broadcasts, starts and binds the cache
 * service, and starts a load unless one is already under way. The broadcasts then refill the list
 * or show toasts. Tapping a song runs requestTrackInfo, whose worker threads hand their results
 * back through handler, so showTrackInfo fills the trackInfo fields and dialog 2 on the main
 * thread.
 */
package com.music.GurnamBhullarSongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher Activity: lists the songs of the current playlist under a cover image. A tap on a
 * song shows its track info; its context menu downloads it to, or deletes it from, the audio
 * cache through AudioCacheService.
 */
public class Audio552486 extends Activity {
	/**
	 * Private file names: the playlist file passed to the load and expand intents, and the cache
	 * file AudioCacheService is pointed at once it is bound.
	 */
	static final String PLAYLIST_FILE = "playlist.dat";
	static final String AUDIO_CACHE_FILE = "audiocache.dat";

	/**
	 * Parts of the track info for the song last tapped; resetTrackInfo empties them and
	 * applyTrackInfoState joins the non-empty ones into trackInfoText.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * Set true by showTrackInfo once the fields hold a result, and false again by resetTrackInfo.
	 */
	boolean trackInfoLoaded;
	/**
	 * The text of the last page or HTTP error that a track info request got instead of a stream.
	 */
	String lastBadHtml;
	/**
	 * What dialog 2 shows, made from the fields above by applyTrackInfoState.
	 */
	private String trackInfoText = "";

	/**
	 * songs and rows run in parallel: rows.get(i) is what the list shows for songs.get(i), so a
	 * list position indexes songs directly in onItemClick and onContextItemSelected. showPlaylist
	 * clears and refills both together.
	 */
	private final ArrayList<AudioItem> songs = new ArrayList<>();
	private final ArrayList<Map<String, String>> rows = new ArrayList<>();
	/**
	 * Main-thread handler through which worker threads deliver track info results.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private SimpleAdapter adapter;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; requestTrackInfo checks for
	 * null before asking about the cache.
	 */
	AudioCacheService audioCacheService;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast expects the service's binder to be a LocalBinder of AudioCacheService; a
			// binder of another kind would throw ClassCastException here.
			audioCacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			// Points the service at this activity's cache file as soon as it is bound.
			audioCacheService.setCurrentFile(AUDIO_CACHE_FILE, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String prefix = Audio552486_PlaylistManager.getActionPrefix();
			// A loaded playlist and a freshly expanded one both end in the same refill of the list
			// from the manager's current playlist.
			if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				showPlaylist(Audio552486_PlaylistManager.getCurrentPlaylist());
			} else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)
					|| ((prefix + "broadcast.ERROR").equals(action) && PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.STATUS")))) {
				// No saved playlist, or an ERROR whose status extra is ERROR_LOADING, falls back
				// to building the base playlist. An ERROR with any other status is ignored here.
				expandBasePlaylist();
			} else if ("com.music.GurnamBhullarSongs.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				toast(getString(R.string.downloaded, intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FROM_URI")));
			} else if ("com.music.GurnamBhullarSongs.AudioCache.broadcast.DELETED".equals(action)) {
				toast(getString(R.string.deleted, intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FROM_URI")));
			} else if ("com.music.GurnamBhullarSongs.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.ERROR_MESSAGE");
				// A missing or empty message shows no toast.
				if ((null != errorMessage) && (errorMessage.length() > 0)) toast(errorMessage);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		final String prefix = Audio552486_PlaylistManager.getActionPrefix();
		// Every action that onReceive tests must be added here, or its broadcasts never reach the
		// receiver.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.DELETED");
		filter.addAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Registered before the load is started below, so a PLAYLIST_LOADED sent soon after is not
		// missed; onDestroy unregisters it.
		broadcastManager.registerReceiver(receiver, filter);

		ListView list = findViewById(R.id.songs);
		// The two keys of each row map to the two text views of the built-in two-line item.
		adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "title", "description" }, new int[] { android.R.id.text1, android.R.id.text2 });
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				requestTrackInfo(songs.get(position));
			}
		});
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(list);

		Intent service = new Intent("com.music.GurnamBhullarSongs.AudioCache.action.START", null, this, AudioCacheService.class);
		// Started as well as bound, so unbinding in onDestroy does not by itself end the service.
		startService(service);
		bindService(service, connection, Context.BIND_AUTO_CREATE);

		// A load is started only when the manager reports none under way, so recreating the
		// activity does not queue a second one.
		if (!Audio552486_PlaylistManager.isLoadingOrExpanding(this)) {
			startService(Audio552486_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate's registration and binding; the started cache service is not stopped
		// here.
		broadcastManager.unregisterReceiver(receiver);
		unbindService(connection);
		super.onDestroy();
	}

	/**
	 * No playlist is saved yet: the base playlist, whose prefix is the songs server, is expanded
	 * from the song arrays and saved.
	 */
	private void expandBasePlaylist() {
		// The base playlist is made current before the expansion starts, still with no songs.
		// PlaylistExpander.expand reads such arrays by one shared index sized by the files array,
		// so the four arrays need an entry per song in the same order.
		Audio552486_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("songs", getString(R.string.songs_server)).create());
		Intent intent = new Intent(Audio552486_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio552486_PlaylistManager.class);
		intent.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.FILES_RES_ID", R.array.song_files);
		intent.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.TITLES_RES_ID", R.array.song_titles);
		intent.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.song_descriptions);
		intent.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.song_track_types);
		intent.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// FILENAME is the same file onCreate loads from, so a saved expansion is what the next
		// load reads.
		intent.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		// Both lists are cleared even for a null playlist, which leaves an empty list on screen.
		songs.clear();
		rows.clear();
		if (null != playlist) {
			for (AudioItem item : playlist.items) {
				Map<String, String> row = new HashMap<>();
				row.put("title", item.title);
				row.put("description", item.description);
				rows.add(row);
				songs.add(item);
			}
		}
		// The adapter reads rows directly, so the list only redraws after this notice.
		adapter.notifyDataSetChanged();
	}

	private void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, R.id.download, Menu.NONE, R.string.download);
		menu.add(Menu.NONE, R.id.delete, Menu.NONE, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the row long-pressed, which is also its index into songs.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		String action;
		if (item.getItemId() == R.id.download) {
			action = "com.music.GurnamBhullarSongs.AudioCache.action.DOWNLOAD";
		} else if (item.getItemId() == R.id.delete) {
			action = "com.music.GurnamBhullarSongs.AudioCache.action.DELETE";
		} else {
			// Any other menu item gets the default handling.
			return (super.onContextItemSelected(item));
		}
		Intent intent = new Intent(action, null, this, AudioCacheService.class);
		// The song's address is what the cache service is asked about, and onReceive reads it back
		// as FROM_URI from the service's DOWNLOADED and DELETED broadcasts.
		intent.putExtra("com.music.GurnamBhullarSongs.extra.FROM_URI", songs.get(info.position).uri);
		startService(intent);
		return (true);
	}

	/**
	 * Shows dialog 3 while the track info is found: a cached file's tag, read off the main thread;
	 * a stream's current title; or, for any other song, its title and description alone.
	 */
	void requestTrackInfo(final AudioItem item) {
		// Shown before the branch is chosen; showTrackInfo removes it when a stream's title
		// arrives.
		showDialog(3);
		// A song counts as cached only while the service is bound; before that, only the stream
		// and plain branches are used.
		if ((null != audioCacheService) && audioCacheService.isInCache(item.uri)) {
			final String path = audioCacheService.getPath(item.uri);
			final TrackInfoListener listener = new ShowTrackInfoCallback(this, item);
			// TrackInfo.read(path) runs on a new thread, and its result is posted to handler so
			// the listener runs on the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final TrackInfo trackInfo = TrackInfo.read(path);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfo(trackInfo);
						}
					});
				}
			}).start();
		} else if ("stream".equals(item.trackType)) {
			// Only a song whose trackType is "stream" makes a request; a false result from
			// execute() posts TrackInfoErrorTask to the main thread.
			final TrackInfoRequest request = new TrackInfoRequest(item.uri, new AudioTrackCallback(this, item));
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!request.execute()) handler.post(new TrackInfoErrorTask(Audio552486.this));
				}
			}).start();
		} else {
			// Posted rather than run at once, so it runs after the showDialog(3) above has
			// returned.
			handler.post(new ShowTrackInfoTask(this, item));
		}
	}

	/**
	 * Shows a stream's title, on the main thread.
	 */
	static void showTrackInfo(final Audio552486 parent, final AudioItem tag, final TrackResult result) {
		// Any thread may call this; the post moves all field and dialog work onto the main thread.
		parent.handler.post(new Runnable() {
			@Override
			public void run() {
				// The fields are reset, filled and joined into trackInfoText before dialog 2 is
				// dropped and shown again, because onCreateDialog reads trackInfoText only when it
				// builds the dialog. For a stream, only title, stream title and description are
				// set, so artist, album and year stay empty and drop out of the text.
				parent.removeDialog(3);
				resetTrackInfo(parent);
				parent.trackInfoTitle = tag.title;
				parent.trackInfoShoutcast = result.streamTitle;
				parent.trackInfoDescription = tag.description;
				applyTrackInfoState(parent);
				parent.trackInfoLoaded = true;
				prepareTrackInfoDialog(parent);
				parent.showDialog(2);
			}
		});
	}

	/**
	 * Every field goes back to empty and trackInfoLoaded to false; trackInfoText is cleared too,
	 * so a dialog 2 built now would be blank.
	 */
	static void resetTrackInfo(Audio552486 parent) {
		parent.trackInfoTitle = "";
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = "";
		parent.trackInfoText = "";
		parent.trackInfoLoaded = false;
	}

	/**
	 * Makes the text of dialog 2 from the track info fields, leaving out the empty ones.
	 */
	static void applyTrackInfoState(Audio552486 parent) {
		// Example: title "A", shoutcast "B", description "C" and the rest empty give the formatted
		// title line, a newline, the formatted shoutcast line, then a blank line and "C".
		StringBuilder text = new StringBuilder();
		appendTrackInfo(parent, text, R.string.track_info_title, parent.trackInfoTitle);
		appendTrackInfo(parent, text, R.string.track_info_artist, parent.trackInfoArtist);
		appendTrackInfo(parent, text, R.string.track_info_album, parent.trackInfoAlbum);
		appendTrackInfo(parent, text, R.string.track_info_year, parent.trackInfoYear);
		appendTrackInfo(parent, text, R.string.track_info_shoutcast, parent.trackInfoShoutcast);
		if ((null != parent.trackInfoDescription) && (parent.trackInfoDescription.length() > 0)) {
			text.append("\n\n").append(parent.trackInfoDescription);
		}
		parent.trackInfoText = text.toString();
	}

	private static void appendTrackInfo(Audio552486 parent, StringBuilder text, int formatId, String value) {
		if ((null != value) && (value.length() > 0)) {
			// A newline goes only between entries, never before the first.
			if (text.length() > 0) text.append('\n');
			text.append(parent.getString(formatId, value));
		}
	}

	/**
	 * Drops the dialog 2 built for an earlier song, so that the next showDialog(2) builds it from
	 * the current text.
	 */
	static void prepareTrackInfoDialog(Audio552486 parent) {
		// Without this, showDialog(2) would reuse the managed dialog built for an earlier song and
		// show its old text.
		parent.removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// trackInfoText is read once, when the dialog is built; prepareTrackInfoDialog
				// forces a rebuild.
				return (new AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setMessage(trackInfoText)
						.setPositiveButton(android.R.string.ok, null)
						.create());
			case 3:
				// Indeterminate spinner for dialog 3, shown by requestTrackInfo while a lookup
				// runs.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.loading_track_info));
				progress.setIndeterminate(true);
				return (progress);
		}
		// Any other id goes to Activity, which returns null.
		return (super.onCreateDialog(id));
	}
}
