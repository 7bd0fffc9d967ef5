/*
 * Keeps an in-memory map of downloaded audio items for one named cache file, hands downloads to a
 * downloader service and saving or loading to saver and loader services, and reports every result
 * through local broadcasts. Requests arrive as start intents or as direct calls through the
 * interface methods. Results come back as local broadcasts caught by four inner receivers
 * registered in onCreate, which update the current map, the set of pending keys and the
 * active-download counter. The service stays in the foreground while that counter is above zero;
 * when it drops to zero, the map is saved if a change is newer than the last save. Loads and saves
 * are tracked by the names in loadingFile and savingFile, so stale answers for other names are
 * ignored.
 */
package com.music.GurnamBhullarSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its state is changed both by the receivers, which LocalBroadcastManager runs on the main thread,
 * and by onStartCommand and the public methods, so a change to one of the counters or names must
 * be kept consistent across all of these paths.
 */
public class AudioCacheService extends Service implements AudioCacheInterface
{
    /**
     * Name of the cache file whose map is held in cache. It is empty until setCurrentFile runs.
     * download() stamps it into each download request, and FileDownloaderReceiver compares it with
     * the name carried back by each event.
     */
    String                     currentFile = "";
    /**
     * Assigned in onCreate. Every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager      localBroadcastManager;
    /**
     * Name handed to the saver that has not yet been answered. startSave refuses to save the same
     * name twice while it is set. Any saver result for this name clears it to "", and so does
     * onDestroy. It stays null until onCreate sets it to "".
     */
    private String               savingFile;
    /**
     * Name handed to the loader that has not yet been answered. loadFile refuses the same name
     * while it is set. LOADED, CANCELLED, FILE_NOT_FOUND and ERROR answers for an ordinary load
     * clear it, and so does onDestroy.
     */
    private String               loadingFile;
    /**
     * A file to load once the running save finishes. Each saver result for savingFile loads it and
     * then empties it. loadFile and a LOADED answer for the same name also empty it.
     */
    private String               pendingFile = "";
    /**
     * Keys of downloads this service counts. An ArraySet holds each key at most once. The field is
     * set back to null whenever a removal empties it, and isPending treats null as empty.
     */
    private Set<String>          pendingDownloads;
    /**
     * hasChanged compares this with lastChangeTime. Only a SAVED answer for savingFile sets it, so
     * a cancelled or failed save leaves the map dirty and the next saveIfChanged tries again.
     */
    private long                 lastSaveTime;
    /**
     * Set by every status change and by each completed load or merge. Example: change at 1000 ms
     * and SAVED at 1200 ms gives no change; a new status at 1300 ms makes hasChanged true again.
     */
    private long                 lastChangeTime;
    /**
     * Built once by getNotificationBuilder and then reused, so download() and PROGRESS events only
     * swap the text and the progress bar on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager  notificationManager;
    /**
     * Each of the four receivers is null while unregistered. onCreate registers only those that
     * are null, and onDestroy unregisters them and nulls them again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Count of downloads holding the service in the foreground. download() raises it on every call
     * whose key is not already pending, and lowers it again when the call started no download.
     * Terminal events for the current file or a pending key lower it, and it is clamped at 0.
     * Reaching 0 saves the map if it changed and leaves the foreground.
     */
    private int                  activeDownloads;

    /**
     * When set, it receives every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheInterface.StatusCallback listener;

    /**
     * Static registry shared by every instance and by the saver, since a save passes only the
     * name. It is created lazily by putCache, as a ConcurrentHashMap, and is null until the first
     * putCache with a non-empty name.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Registers cache under filename, or removes the entry when cache is null. Null or empty names
     * are ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap ret = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (caches != null) {
                ret = caches.get(filename);
            }
        }
        return ret;
    }

    /**
     * Reads the flag written by markNotFound from private preferences named after this class,
     * under "notfound_" plus the name. It returns false when the flag was never written. filename
     * must not be null, because its length is read first.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean ret = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                ret = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return ret;
    }

    /**
     * Sets the "notfound_" flag to true for a non-empty name. apply() updates the in-memory
     * preferences at once and writes to disk in the background. Nothing in this class clears the
     * flag again.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Passed to every map this service adopts. A successful deletion becomes a DELETED broadcast
     * with the key and path. A failed one becomes an ERROR broadcast whose message is built from
     * the unable_to_delete_file string and the path.
     */
    private AudioCacheMap.AudioCacheMapListener deleteListener = new AudioCacheMap.AudioCacheMapListener()
    {
        @Override
        public void onDeleteResult(final String key, final String path, final boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created together with the service, wired to statusListener in onCreate, replaced by
     * setCurrentFile and by a merge load, and set to null by onDestroy. The setters and queries
     * check for null, so after onDestroy they do nothing or return defaults.
     */
    AudioCacheMap              cache = new AudioCacheMap(deleteListener);

    /**
     * Attached to the current map. Each status change marks the map dirty, sends STATUS_CHANGE
     * with the status enum name and the key, and then calls listener.
     */
    private AudioCacheInterface.StatusCallback statusListener = new AudioCacheInterface.StatusCallback()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus newStatus)
        {
            // Stamped before anything else, so a save triggered by a later terminal event already
            // sees the map as changed.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.music.GurnamBhullarSongs.extra.STATUS", newStatus.name());
            intent.putExtra("com.music.GurnamBhullarSongs.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasChanged()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The "audio_cache" channel id must match the channel that onCreate creates on API 26 and
     * later. setOnlyAlertOnce keeps repeated progress updates from alerting again. setOngoing
     * keeps the user from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a key that is already pending changes nothing, so each
     * key is counted only once.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    public AudioCacheService()
    {
        super();
    }

    /**
     * Handles events from FileDownloader. It acts on a key only when the event carries currentFile
     * or the current map already has an entry for that key. Completed downloads for other cache
     * files are also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.AUDIO_CACHE_FILENAME");
            // download() stamps currentFile into each request, so events from downloads started
            // before a switch of file carry the old name and fail this test.
            boolean isCurrentFile = (( filename != null ) && filename.equals(currentFile));
            if ("com.music.GurnamBhullarSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FROM_URI");
                // The key is added to pendingDownloads even if this service did not start the
                // download, so the later terminal event counts it down; the counter itself is not
                // raised here.
                if ((key != null) && (key.length() > 0) && (isCurrentFile || cache.hasEntry(key))) {
                    String path = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            // Handles DOWNLOADED in two independent steps: first the current map is updated, and
            // then, for events that do not belong to the current file, the result is forwarded to
            // the updater.
            if ("com.music.GurnamBhullarSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFile || cache.hasEntry(key)) {
                        String path = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.TO_PATH");
                        // The flag is set before the status, so anything reacting to the
                        // DOWNLOADED status change already finds the item flagged.
                        cache.setFlag(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        // Sends the PendingIntent that was passed to download(). A cancelled
                        // PendingIntent is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.music.GurnamBhullarSongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.music.GurnamBhullarSongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because the removal would make
                        // isPending false.
                        boolean countdown = (isCurrentFile || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast before the counter may drop to zero and stop the foreground
                        // state.
                        broadcastDownloaded(key, path);
                        if (countdown) {
                            activeDownloads--;
                            // Example: with two downloads active, the first DOWNLOADED lowers the
                            // counter to 1 and the service stays in the foreground. The second
                            // lowers it to 0, saves if changed and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFile) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty() &&
                                (key != null) && !key.isEmpty() &&
                                (path != null) && !path.isEmpty()) {
                            // Copies every extra of the downloader event, including the autoplay
                            // ones, and then sets the file name, key and path under the updater's
                            // own extra names. The updater's answers arrive at
                            // AudioCacheUpdaterReceiver.
                            Intent serviceIntent = new Intent("com.music.GurnamBhullarSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle e = intent.getExtras();
                                serviceIntent.putExtras(e);
                            }
                            serviceIntent.putExtra("com.music.GurnamBhullarSongs.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.music.GurnamBhullarSongs.extra.KEY", key);
                            serviceIntent.putExtra("com.music.GurnamBhullarSongs.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if ("com.music.GurnamBhullarSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFile || cache.hasEntry(key)) {
                        long progressBytes = intent.getLongExtra("com.music.GurnamBhullarSongs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.music.GurnamBhullarSongs.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.TO_PATH");
                        // Show only the file name part of the target path
                        String file = "";
                        if (path != null) {
                            // Example: "/data/app/files/song.mp3" shows as "song.mp3". A backslash
                            // is searched for only when the path has no '/'.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                path = path.substring(pos + 1);
                            }
                            file = path;
                        }
                        // Both byte counts are cast to int, so they must fit an int. A missing
                        // extra becomes 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.music.GurnamBhullarSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FROM_URI");
                if (( key != null ) && ( key.length() > 0 )) {
                    if (isCurrentFile || cache.hasEntry(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentFile|| isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.music.GurnamBhullarSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFile || cache.hasEntry(key)) {
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                        String errorMsg = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.ERROR_MESSAGE");
                        if ((errorMsg != null) && (errorMsg.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.music.GurnamBhullarSongs.extra.ERROR_MESSAGE", errorMsg);
                            errorIntent.putExtra("com.music.GurnamBhullarSongs.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile|| isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles answers from AudioCacheSaver, but only for the name in savingFile; answers for other
     * names are ignored. Each of the three outcomes clears savingFile and then starts any
     * pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.GurnamBhullarSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, which is what makes hasChanged
                    // false.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Cleared before the pending load starts, so a later startSave of the same
                    // name is accepted.
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        // loadFile empties pendingFile only when it starts a load. The extra clear
                        // also covers a load refused because the same name was already loading.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else
            if ("com.music.GurnamBhullarSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else
            if ("com.music.GurnamBhullarSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles answers from AudioCacheLoader. A LOADED answer either merges another cache file into
     * the current map or makes the loaded file current; answers for any other name are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // With this flag set, the answer is about a second cache file that should be
                    // folded into the current map, not about the file this service is waiting for.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.music.GurnamBhullarSongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean mergeDone = false;
                        // Skipped for the current file itself, since folding it into itself and
                        // then deleting its file would lose the data.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFile))) {
                            AudioCacheMap otherCache = getCache(filename);
                            if (otherCache != null) {
                                // The other map takes over this service's listeners, receives the
                                // entries of the current map through mergeFrom, becomes the
                                // current map and is registered under currentFile. Its old name is
                                // dropped further down.
                                otherCache.deleteListener = deleteListener;
                                otherCache.statusListener = statusListener;
                                if (otherCache != cache) {
                                    if (cache != null) {
                                        otherCache.mergeFrom(cache);
                                    }
                                }
                                cache = otherCache;
                                putCache(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background, and the
                                // deleter's result is ignored.
                                File otherFile = getFileStreamPath(filename);
                                String path = otherFile.getAbsolutePath();
                                if (otherFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // The name is flagged as not found so that isNotFound reports it,
                                // and its registry entry is removed, leaving the merged map
                                // reachable only under currentFile.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0)) {
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                                mergeDone = true;
                            }
                        }
                        // A completed merge counts as a change, so the next saveIfChanged writes
                        // the merged map under currentFile.
                        if (mergeDone) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if ( filename.equals(currentFile) || filename.equals(loadingFile) ) {
                        // The file this service asked to load becomes current too.
                        // With merge set, entries held by the previous map are folded into the map
                        // found under this name.
                        setCurrentFile( filename, true );
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Marked as changed so the loaded or merged map is written back on the
                        // next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else
            if ("com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else
            if ("com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.GurnamBhullarSongs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.GurnamBhullarSongs.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles answers to the SET_DOWNLOADED requests that FileDownloaderReceiver forwards for
     * other cache files. SAVED runs autoplay and broadcasts DOWNLOADED for every key, whether
     * pending or not.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.music.GurnamBhullarSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.music.GurnamBhullarSongs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.music.GurnamBhullarSongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // If the key was also in the current map, FileDownloaderReceiver already
                    // removed it from pendingDownloads and counted it down. It is therefore no
                    // longer pending here, and the counter is not lowered twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if ("com.music.GurnamBhullarSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.music.GurnamBhullarSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFile when it is dirty. While currentFile is empty,
     * startSave ignores the call.
     */
    private void saveIfChanged()
    {
        if (hasChanged()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * The saver receives only the file name, so the map is registered under that name before the
     * saver starts. Starting a save of another name replaces savingFile. Example: while "a" is
     * saving, starting "b" means the later SAVED answer for "a" is ignored, so lastSaveTime does
     * not move for it.
     */
    private void startSave(final String filename, final AudioCacheMap theCache)
    {
        if ((filename != null) && (filename.length() > 0) && (theCache != null) && (!filename.equals(savingFile))) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            putCache(filename, theCache);
            i.putExtra("com.music.GurnamBhullarSongs.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Always saves the current map, so a SAVE_CACHE request with another name writes the current
     * entries under that name.
     */
    private void startSave(final String filename)
    {
        startSave(filename, cache);
    }

    /**
     * The three setters pass through to the current map and do nothing after onDestroy has set it
     * to null.
     */
    public void setItemFlag(String key, final boolean isInCache)
    {
        if (cache != null) {
            cache.setFlag(key, isInCache);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheStatus status)
    {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public void setItemProgress(String key, int progress)
    {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Null-safe. It is false for a null key and while no download is pending.
     */
    boolean isPending(String key)
    {
        return ((pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key)));
    }

    /**
     * The broadcast helpers each send a local broadcast with CATEGORY_DEFAULT, matching how the
     * filters registered in onCreate are built. This one carries the source URI and the target
     * path of a finished download.
     */
    void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.GurnamBhullarSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.GurnamBhullarSongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the saver confirms the save of savingFile.
     */
    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.GurnamBhullarSongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load or a completed merge, carrying the name of the loaded file.
     */
    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.GurnamBhullarSongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.GurnamBhullarSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.GurnamBhullarSongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the map's delete listener and from delete()'s background deletion, with the key
     * and the deleted path.
     */
    void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.GurnamBhullarSongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.GurnamBhullarSongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads. It carries the file name, not a key.
     */
    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.GurnamBhullarSongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes in the FILE extra, so listeners can link the message to one item.
     */
    void broadcastErrorMessage(final String key, final String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.GurnamBhullarSongs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.music.GurnamBhullarSongs.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is left empty, which sets this apart from per-item errors that carry a key.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.GurnamBhullarSongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Refuses a null or empty name and the name already loading. A different name replaces
     * loadingFile, so the answer for the earlier load is then handled only if it names
     * currentFile. The loader is started with startService, not as a foreground service.
     */
    void loadFile(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.music.GurnamBhullarSongs.extra.FILENAME", filename);
            loadingFile = filename;
            startService(i);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Goes through startSave(filename), so the current map is saved under the given name.
     */
    void saveFile(String filename)
    {
        startSave(filename);
    }

    /**
     * Makes key the current file. With a registered map, that map takes over the listeners and,
     * when merge is true and it differs from the current map, receives the current entries.
     * Without one, a new empty map is registered under key and a load is started. Example:
     * switching to an unknown "b" leaves the old map registered under its old name.
     */
    void setCurrentFile(final String key, boolean merge)
    {
        AudioCacheMap registeredCache = getCache(key);
        if (registeredCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            putCache(key, cache);
            loadFile(key);
        } else {
            registeredCache.deleteListener = deleteListener;
            registeredCache.statusListener = statusListener;
            if (merge && (cache != null) && (registeredCache != cache)) {
                registeredCache.mergeFrom(cache);
            }
            cache = registeredCache;
        }
        currentFile = key;
    }

    /**
     * Returns true once the checks pass (network available, key cached), even when the path is
     * empty or the deletion later fails. The outcome arrives later as a DELETED or ERROR
     * broadcast. It returns false otherwise.
     */
    public boolean delete( final String key )
    {
        boolean result = false;
        if ( cache != null && key != null && key.length() > 0 && NetworkUtils.isAvailable() && cache.isCached( key ) ) {
            final String path = cache.getFilePath( key );
            if ( path != null && path.length() > 0 ) {
                if ( new File( path ).exists() ) {
                    // Deletes in the background. The flag and status are reset only when the
                    // deletion succeeds.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback()
                    {
                        @Override
                        public void onResult(boolean result)
                        {
                            if (result) {
                                cache.setFlag(key, false);
                                cache.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // When the file is already gone, the flag and status are reset at once, with
                    // no broadcast.
                    cache.setFlag(key, false);
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns true for a key already pending, for a queued download, or for a file already cached
     * (status READY plus an ALREADY_IN_CACHE broadcast). Returns false with no network, no map or
     * an empty URI. Every non-pending call enters the foreground; one that starts no download
     * leaves it again at once when no other download is active.
     */
    public boolean download( final String fromUri, final boolean overwrite,
                                    final boolean autoplay, final PendingIntent pendingIntent )
    {
        boolean result = false;
        // A pending key returns true at once, without raising the counter or touching the
        // notification again.
        if ( isPending( fromUri ) ) {
            result = true;
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText( "" )
                    .build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            if ( cache != null && fromUri != null && fromUri.length() > 0 ) {
                // Downloads when overwrite is set, when the key is not cached, or when it is
                // cached but its file is missing. Short-circuiting means getFilePath is read only
                // for cached keys.
                if ( overwrite ||
                     ( !cache.isCached( fromUri ) ) ||
                     ( ! ( new File( cache.getFilePath( fromUri ) ) ).exists() ) ) {
                    // Without a network the result stays false and nothing becomes pending, so the
                    // tail below undoes the counter.
                    if (NetworkUtils.isAvailable()) {
                        result = true;
                        // QUEUED is set before the downloader starts. DOWNLOADING follows later
                        // from the downloader's own event.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                        File directory = new File( cache.getDirectory() );
                        directory.mkdirs();
                        // A new path is assigned on every download, and the map is read back for
                        // TO_PATH.
                        final String filePath = cache.newPath(fromUri);
                        cache.setPath(fromUri, filePath);
                        Intent downloader = new Intent( this, FileDownloader.class );
                        downloader.putExtra( "com.music.GurnamBhullarSongs.extra.FROM_URI", fromUri );
                        downloader.putExtra( "com.music.GurnamBhullarSongs.extra.TO_PATH", cache.getFilePath( fromUri ) );
                        downloader.putExtra( "com.music.GurnamBhullarSongs.extra.ACCEPT_HEADER", "audio/*" );
                        downloader.putExtra( "com.music.GurnamBhullarSongs.extra.AUTOPLAY", autoplay);
                        // Lets FileDownloaderReceiver tell whether later events belong to the
                        // current map.
                        downloader.putExtra( "com.music.GurnamBhullarSongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                        downloader.putExtra( "com.music.GurnamBhullarSongs.extra.TIMESTAMP", System.currentTimeMillis());
                        if ( pendingIntent != null ) {
                            downloader.putExtra( "com.music.GurnamBhullarSongs.extra.AUTOPLAY_INTENT", pendingIntent );
                        }
                        // The downloader always gets OVERWRITE false. The overwrite argument here
                        // only decides whether a download is started.
                        downloader.putExtra( "com.music.GurnamBhullarSongs.extra.OVERWRITE", false );
                        ArrayList<String> badTypes = new ArrayList<>();
                        badTypes.add( "text/html" );
                        downloader.putStringArrayListExtra( "com.music.GurnamBhullarSongs.extra.UNACCEPTABLE_MIME_TYPES", badTypes );
                        startService( downloader );
                        // Marked pending after the downloader is started, so the tail check below
                        // keeps the counter raised.
                        addPending( fromUri );
                    }
                } else {
                    // The file is already present, so the item is set to READY and listeners get
                    // ALREADY_IN_CACHE with its path.
                    cache.setStatus( fromUri, CacheItem.CacheStatus.READY );
                    String toPath = cache.getFilePath( fromUri );
                    Intent intent = new Intent();
                    intent.setAction("com.music.GurnamBhullarSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.music.GurnamBhullarSongs.extra.FROM_URI", fromUri);
                    intent.putExtra("com.music.GurnamBhullarSongs.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent);
                    result = true;
                }
            }
            // No downloader event follows a call that started no download.
            if ( !isPending( fromUri ) ) {
                // Example: counter 0 and a cached URI raises it to 1; the key is not pending, so
                // it drops back to 0, the map is saved if changed and the notification is removed.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
        return result;
    }
    /**
     * A plain download with no overwrite, no autoplay and no PendingIntent.
     */
    public boolean queueDownload( String fromUri )
    {
        return download( fromUri, false, false, null );
    }
    /**
     * Returns CacheItem.empty() when no map is held, as after onDestroy.
     */
    public CacheItem getItem(final String key)
    {
        CacheItem cacheItem;
        if ( cache != null ) {
            cacheItem = cache.getCacheItem( key );
        } else {
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }
    /**
     * hasItem and isInCache return false when no map is held.
     */
    public boolean hasItem(final String key)
    {
        boolean result = false;
        if ( cache != null ) {
            result = cache.hasEntry( key );
        }
        return result;
    }
    public boolean isInCache( String key )
    {
        boolean result = false;
        if ( cache != null ) {
            result = cache.isCached( key );
        }
        return result;
    }
    /**
     * Returns "" when no map is held, and otherwise whatever the map returns.
     */
    public String getPath( String key )
    {
        String result = "";
        if ( cache != null ) {
            result = cache.getFilePath( key );
        }
        return result;
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        // On API 26 and later the "audio_cache" channel must exist before the foreground
        // notification is posted. It is created with low importance, hidden on the lock screen and
        // without badge, lights or vibration.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel( "audio_cache",
                    getString( R.string.audio_manager_notification_channel ),
                    NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
            channel.setShowBadge( false );
            channel.enableLights( false );
            channel.enableVibration( false );
            notificationManager.createNotificationChannel( channel );
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one, so the status listener
        // is never attached to EMPTY.
        if ( cache == null || cache == AudioCacheMap.EMPTY ) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is created and registered only when it is null, so registration happens
        // once per instance.
        if ( downloaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.music.GurnamBhullarSongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction( "com.music.GurnamBhullarSongs.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction( "com.music.GurnamBhullarSongs.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction( "com.music.GurnamBhullarSongs.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.music.GurnamBhullarSongs.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                localBroadcastManager.registerReceiver( downloaderReceiver, intentFilter );
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.GurnamBhullarSongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction( "com.music.GurnamBhullarSongs.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction( "com.music.GurnamBhullarSongs.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                localBroadcastManager.registerReceiver( saverReceiver, intentFilter );
                // savingFile and loadingFile start as null and are set to "" when their receivers
                // are registered.
                savingFile = "";
            }
        }
        if ( loaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction( "com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            intentFilter.addAction( "com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.music.GurnamBhullarSongs.AudioCacheLoader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver( loaderReceiver, intentFilter );
                loadingFile = "";
            }
        }
        if ( updaterReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.music.GurnamBhullarSongs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction( "com.music.GurnamBhullarSongs.AudioCacheUpdater.broadcast.CANCELLED" );
            intentFilter.addAction( "com.music.GurnamBhullarSongs.AudioCacheUpdater.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver( updaterReceiver, intentFilter );
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered first, so no late answers reach this instance. The SAVED
        // answer to the save started below is therefore not received here.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver( saverReceiver );
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }
        // startSave registers the map under currentFile, so the saver can still find it by name
        // after this service is gone.
        saveIfChanged();
        if ( cache != null ) {
            // Detaching the listeners means the map left in the registry no longer calls into this
            // destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action must be non-null, because the action is compared directly.
        // START and SET_ITEM only ensure the service is running.
        String action = intent.getAction();
        if (action.equals("com.music.GurnamBhullarSongs.AudioCache.action.START")) {
        }
        else if (action.equals("com.music.GurnamBhullarSongs.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile, here and for LOAD_CACHE.
            if ( (key == null || key.length() == 0) && (currentFile != null && currentFile.length() > 0) ) {
                key = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra( "com.music.GurnamBhullarSongs.extra.ONLY_IF_CHANGED", false );
            // With ONLY_IF_CHANGED set, the save runs only when hasChanged is true. Otherwise it
            // always runs, unless that name is already saving.
            if ( !onlyIfChanged || hasChanged() ) {
                saveFile(key);
            }
        }
        else if (action.equals("com.music.GurnamBhullarSongs.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FILENAME");
            if ( (key == null || key.length() == 0) && (currentFile != null && currentFile.length() > 0) ) {
                key = currentFile;
            }
            loadFile( key );
        }
        else if (action.equals("com.music.GurnamBhullarSongs.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.music.GurnamBhullarSongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.music.GurnamBhullarSongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra( "com.music.GurnamBhullarSongs.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra( "com.music.GurnamBhullarSongs.extra.AUTOPLAY", false );
            PendingIntent pendingIntent = intent.getParcelableExtra("com.music.GurnamBhullarSongs.extra.AUTOPLAY_INTENT");
            download( fromUri, overwrite, autoplay, pendingIntent );
        }
        else if (action.equals("com.music.GurnamBhullarSongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra( "com.music.GurnamBhullarSongs.extra.FROM_URI" );
            delete( fromUri );
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

}
