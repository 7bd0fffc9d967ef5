/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to an app-private file. Each
 * outcome is recorded through setStatus, which keeps the status both in a field and in shared
 * preferences, so the static getStatus helpers can read it from other components. Results go out
 * as local broadcasts, and a loaded or expanded playlist is kept in a static field shared across
 * the package. CANCEL is handled early, in onStartCommand on the main thread, by flagging the
 * running loader or expander.
 */
package com.music.GurnamBhullarSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio552486_PlaylistManager handles loading, saving and expanding playlists.
 * 
 * <p>Intents:
 * <dl>
 * <dt>com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.action.LOAD</dt>
 * <dd>Load <code>Playlist</code> from file</dd>
 * <dt>com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.action.SAVE</dt>
 * <dd>Save <code>Playlist</code> to file</dd>
 * <dt>com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.action.EXPAND</dt>
 * <dd>Expand the current <code>Playlist</code> with metadata from resource arrays</dd>
 * <dt>com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.action.CANCEL</dt>
 * <dd>Cancel current load or expand operation
 * </dl>
 * 
 * 
 */

public class Audio552486_PlaylistManager extends IntentService {

	/**
	 * The returned prefix begins every action and broadcast name used below, but not the extra
	 * keys, which lack the Audio552486 segment.
	 */
	public static String getActionPrefix() {
		return ("com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.");
	}

	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expand, and it is what SAVE and EXPAND read.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The volatile fields are written on the worker thread and read or changed from onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a CANCEL, and it stays set for the rest of this instance's life,
	 * so later LOAD or EXPAND intents handled by the same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio552486_PlaylistManager() {
		super("Audio552486_PlaylistManager");
	}

	/* package */ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/* package */ static Playlist getCurrentPlaylist() { return (currentPlaylist); }
	/* package */ static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.music.GurnamBhullarSongs.Audio552486.PlaylistManager", Context.MODE_PRIVATE);
		if ((null != prefs) && (prefs.contains("STATUS"))) {
			final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return (result);
	}

	/* package */ static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING) return (true);
		return (false);
	}
	/* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) return (true);
		return (false);
	}
	/* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) return (true);
		return (false);
	}

	/* package */ static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted; LOAD intents without this extra default to one day.
		Intent intent = new Intent("com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.action.LOAD", null, context, Audio552486_PlaylistManager.class);
		intent.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return (intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the service status is SAVING the loader is not cancelled, so a save in progress is not
	 * cut short here; a running load and a pending or running expansion are cancelled.
	 */
	@Override
	public void onDestroy() {
		// cancel loader
		if ((status != PlaylistStatus.SAVING) && (null != loader) && ((loader.state == Playlist.PlaylistLoader.LoaderState.LOADING) || (loader.state == Playlist.PlaylistLoader.LoaderState.SAVING))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// cancel expander
		if ((null != expander) && ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time in arrival order; CANCEL also arrives here but needs no
	 * work, since onStartCommand already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String		filename = intent.getStringExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				long		maxAgeMillisecs = intent.getLongExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist result;

				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if ((null != filename) && (false == "".equals(filename))) {
					result = loadPlaylist(filename, maxAgeMillisecs);

					// The load counts as cancelled if a CANCEL set the flag, if the loader still
					// reports running after load returned, or if an expander from an earlier
					// EXPAND was cancelled; the error broadcast then carries CANCELLED_LOADING and
					// the filename.
					if ((cancelled) || ((null != loader) && (loader.isRunning())) || ((null != expander) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (null != result) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast is sent, so a
							// receiver that calls getCurrentPlaylist sees the new one.
							setCurrentPlaylist(result);
							broadcast.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.PLAYLIST_ID", result.playlistId);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra carries what loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							broadcast.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (null != playlist) {
					// The id is taken before expanding, so each error broadcast below names the
					// playlist the expansion started from.
					final String playlistId = playlist.playlistId;
					Playlist result = null;
					// Missing extras give id 0; getStringArray throws Resources.NotFoundException
					// for an id that does not exist, so all four array ids must be supplied.
					int filesResId = intent.getIntExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.FILES_RES_ID", 0);
	int descriptionsResId = intent.getIntExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than the
					// empty string; a null filename still passes this test and is then rejected by
					// savePlaylist with ERROR_SAVING.
					boolean save = ((!"".equals(filename)) && (intent.getBooleanExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
					} else {
						final Resources res = getResources();
						if (null != res) {
							// The expander starts from the playlist's id and prefix; path, suffix,
							// prefix2 and flags are copied onto it before expand runs, and create
							// builds the resulting playlist.
							expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.prefix);
							if (null != expander) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
                                              expander.path = playlist.path;
                                              expander.suffix = playlist.suffix;
                                              expander.prefix = playlist.prefix2;
                                              expander.flags = playlist.flags;
								result = expander.expand(files, titles, descriptions, trackTypes).create();
							}
						}
					}
					// A cancel seen here wins over any result, so a partly built playlist is not
					// published.
					if ((null != expander) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != result) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and the current playlist all use the expanded
						// result.
						AudioService.onPlaylistExpanded(result);
						Intent broadcast = new Intent();
						broadcast.setAction("com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(result);
						broadcast.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.PLAYLIST_ID", result.playlistId);
						broadcastManager.sendBroadcast(broadcast);
						// Saving runs after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (save) savePlaylist(result, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio552486_PlaylistManager.getCurrentPlaylist();
				String		filename = intent.getStringExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.FILENAME");
				// savePlaylist reports ERROR_SAVING when no playlist is current yet or no filename
				// was given.
				savePlaylist(playlist, filename);
			}
			else if ("com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.action.CANCEL".equals(action)) {}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can reach a load or expansion
		// already in progress; stopSelf then asks the service to stop, which leads to onDestroy.
		if ((null != intent) && "com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// Setting the state to CANCELLED is how the loader is stopped; unlike onDestroy, this
			// also applies while a save is running.
			if (null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (null != expander) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes through a buffered DataOutputStream into the app's private files directory, replacing
	 * any file of that name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null == playlist) || (null == filename) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is stored in the field so CANCEL or onDestroy can see its state while it
		// writes.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) return;
		try {
			loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				loader.write(out);
				loader.state = Playlist.PlaylistLoader.LoaderState.FINISHED;
			}
			catch (IOException e) {
				loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
				// Rethrown after marking FAILED so the outer catch reports ERROR_SAVING. The
				// finally block still flushes and closes the stream, closing it even when the
				// flush fails.
				throw (e);
			}
			finally {
				if (null != out) {
					try {
						out.flush();
					}
					finally {
						out.close();
					}
				}
			}
			// Reached only when writing, flushing and closing all succeeded; any IOException falls
			// through to ERROR_SAVING below.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcast);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING; a loader still running or FAILED after load also yields null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (null != loader) {
			try {
				// The clock is read before loading, so the time the load takes is not added to the
				// measured age.
				long timestamp = System.currentTimeMillis();
                                              loader.load(this, filename);

				if ((loader.isRunning()) || (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
				  
					result = null;// null playlist
				} else {
					long age = timestamp - loader.timestamp;
					// Example: with the one-day default, a file saved 25 hours ago gives age
					// 90,000,000 ms, above 86,400,000, so it is STALE; a negative age, from a
					// saved timestamp later than now, is also STALE, and a max age of 0 or less
					// skips the check.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return (null);
					}
					result = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist here, before onHandleIntent stores it as
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (result);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.music.GurnamBhullarSongs.Audio552486.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the field's current value, so setStatus must run before this to report
	 * the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.music.GurnamBhullarSongs.Audio552486.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) broadcast.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.FILENAME", filename);
		if (null != playlistId) broadcast.putExtra("com.music.GurnamBhullarSongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
