/*
 * Keeps an in-memory map of cached audio items for one current cache file and drives the worker
 * services that download, load, save and update those items, exchanging results with them through
 * local broadcasts. Requests arrive as start intents or as direct calls through the binder. Each
 * request starts a worker (FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater)
 * and records what is in flight in loadingFile, savingFile, pendingDownloads and activeDownloads.
 * The four receivers registered in onCreate read the workers' result broadcasts, update the map
 * and these fields, and re-broadcast each outcome under AudioCache actions. Maps are shared by
 * file name through a static registry, and every item change stamps a timestamp that marks the map
 * as needing a save.
 */
package com.mivorio.dev614087.app991869;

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
 * Bound clients reach the public methods through the binder returned by onBind. Each item method
 * works on whatever map audioCache holds at that moment, so after setCurrentFile the same calls
 * address the new file's items. When no map is held, as after onDestroy, they do nothing or return
 * false, an empty string or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private LocalBroadcastManager localBroadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose items are in audioCache; empty until setCurrentFile. Worker
     * results whose owner name differs from it are treated as belonging to another file.
     */
    private String currentFile = "";
    /**
     * A file whose load waits for the running save to end. Each saver result loads it and then
     * clears it, and loadFile clears it when that name is loaded directly.
     */
    private String nextFile = "";
    /**
     * Name handed to the running loader. loadFile drops a request for the same name, and the
     * CANCELLED, FILE_NOT_FOUND and ERROR handlers only react to a result carrying this name;
     * empty when idle.
     */
    private String loadingFile;
    /**
     * Name handed to the running saver. startSaver drops a request for the same name, and every
     * saver result must carry this name to be handled; empty when idle.
     */
    private String savingFile;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by queueDownload that have not yet reported an end. When it reaches zero
     * the map is saved if dirty and the foreground notification is removed. Every decrement clamps
     * it at zero, so extra results cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Time of the latest change to the map contents: any item status change, a completed load or a
     * merge. needsSave compares it with savedAt.
     */
    private long loadedAt;
    /**
     * Start time of the last save that ended with SAVED, copied from savingSince, so it never runs
     * ahead of changes made during that save.
     */
    private long savedAt;
    /**
     * When the running save was started. It becomes savedAt only if that save succeeds; a
     * cancelled or failed save leaves savedAt unchanged.
     */
    private long savingSince;
    /**
     * Source URIs with a download in flight that this service counted. Kept null rather than
     * empty, because the receivers drop the set once its last entry is removed.
     */
    private Set<String> pendingDownloads;
    private ItemStatusListener listener;
    /**
     * Registry of maps by cache file name, static so it is shared across the process and outlives
     * a service instance. Created on first registration.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Passed to every map this service holds. Reports the outcome of an item removal as a DELETED
     * broadcast, or as an error message naming the cache path when the file could not be deleted.
     */
    private AudioCacheMap.RemovalListener mapListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String sourceUri, String cachePath, boolean success) {
            if (success) {
                broadcastDeleted(sourceUri, cachePath);
            } else {
                broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, cachePath));
            }
        }
    };
    /**
     * Attached to every map this service makes current. Each item status change marks the map
     * dirty, broadcasts STATUS_CHANGE for the item and is then passed on to listener when one is
     * set.
     */
    private ItemStatusListener statusListener = new ItemStatusListener() {
        @Override
        public final void onStatusChanged(String sourceUri, CacheItem.CacheState status) {
            // Stamping loadedAt here is what makes needsSave report the map dirty after any item
            // change.
            AudioCacheService.this.loadedAt = System.currentTimeMillis();
            AudioCacheService.this.sendStatusBroadcast(sourceUri, status);
            if (listener != null) {
                listener.onStatusChanged(sourceUri, status);
            }
        }
    };
    /**
     * Created with the instance so a map exists before onCreate; onCreate attaches statusListener
     * to it, and setCurrentCache or a merge may later replace it with a registered map.
     */
    AudioCacheMap audioCache = new AudioCacheMap(mapListener);

    /**
     * Adds, replaces or, with a null map, removes the entry for filename; a null or empty name is
     * ignored. Example: registering map m under a and then registering null under a leaves no
     * entry for a.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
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
     * Returns null for a null or empty name, when nothing was ever registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * The dirty check compares two millisecond timestamps. loadedAt moves on every item status
     * change and on each load; savedAt moves only on a SAVED result, to the time that save
     * started, so changes made while it ran still count. If both fall in the same
     * millisecond the map counts as clean.
     */
    private boolean needsSave() {
        return this.loadedAt > this.savedAt;
    }

    /**
     * Saves under currentFile. startSaver ignores an empty name, so before the first
     * setCurrentFile this never starts a save.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSaver(this.currentFile, this.audioCache);
        }
    }

    /**
     * Built once and reused, so each progress update only changes the content text and progress.
     * The channel id matches the channel created in onCreate, and ongoing plus alert-once keep the
     * repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveIfChanged, this saves even when nothing changed; startSaver's checks still apply.
     */
    private void saveFile(String filename) {
        startSaver(filename, this.audioCache);
    }

    /**
     * Skips a null or empty name, a null map, or a name already being saved, so a save request
     * arriving while the same file saves is dropped rather than queued. The map is registered
     * under the name before the saver starts, so getCache finds it by that name, and savingSince
     * is stamped for the dirty check.
     */
    private void startSaver(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(file, cache);
            intent.putExtra("com.mivorio.dev614087.app991869.extra.FILENAME", file);
            this.savingFile = file;
            this.savingSince = System.currentTimeMillis();
            // On Android 8 and later a service started this way must call startForeground soon
            // after, which is the started service's duty.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The set is created lazily; adding a URI that is already present still leaves one entry.
     */
    private void addPendingDownload(String sourceUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(sourceUri);
    }

    /**
     * With no registered map for filename, the current map (with transfer) or an empty one is
     * registered and a load is started. The
     * LOADED result for the current file calls this again with transfer=true. Whatever map is then
     * registered under the name absorbs the items gathered meanwhile, unless it is the same
     * object.
     */
    private void setCurrentCache(String filename, boolean transfer) {
        // A map already registered under the name wins over the one held now; only when none
        // exists does a load from disk start.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // transfer keeps the current items as the start of the new file's map; without it the
            // new file starts with an empty map until its load arrives.
            if (!transfer || this.audioCache == null) this.audioCache = new AudioCacheMap(mapListener);
            this.audioCache.statusListener = statusListener;
            registerCache(filename, this.audioCache);
            loadFile(filename);
        } else {
            // Listeners are reattached because a registered map may have been built elsewhere and
            // would otherwise not report changes or removals to this service.
            cache.removalListener = mapListener;
            cache.statusListener = statusListener;
            // Merging into itself is skipped when the registered map is the one already held, as
            // happens when the LOADED handler calls this for a map that was never replaced.
            if (transfer && this.audioCache != null && cache != this.audioCache) {
                cache.mergeFrom(this.audioCache);
            }
            this.audioCache = cache;
        }
        // currentFile is set in both branches, after any load was started, so the LOADED handler
        // can match the result against this name.
        this.currentFile = filename;
    }

    /**
     * Writes a per-file flag into the service's private preferences; loadAndMerge reads it and
     * never starts a merge load for a flagged name again. apply() writes in the background. Null
     * or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the notification channel, makes sure a map exists, and registers the four result
     * receivers with the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on earlier versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already made a map, so this only replaces a missing map or the
        // shared EMPTY instance.
        if (this.audioCache == null || this.audioCache == AudioCacheMap.EMPTY) {
            this.audioCache = new AudioCacheMap(this.mapListener);
        }
        this.audioCache.statusListener = this.statusListener;
        // Each receiver is created and registered only when absent. onDestroy unregisters it and
        // sets it to null, so a later onCreate registers it again.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app991869.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev614087.app991869.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev614087.app991869.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.FileDownloader.broadcast.ERROR");
            // An intent that carries categories matches only if the filter lists each of them, so
            // listing CATEGORY_DEFAULT lets results sent with that category through.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app991869.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcaster.registerReceiver(this.saverReceiver, intentFilter);
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app991869.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev614087.app991869.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app991869.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev614087.app991869.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcaster.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed first, so no worker result can change the map or start more work
     * during teardown.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Saves under currentFile while the map is still held. startSaver registers the map, so it
        // stays reachable by name after this service lets go of it.
        saveIfChanged();
        if (this.audioCache != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            this.audioCache.statusListener = null;
            this.audioCache.removalListener = null;
        }
        this.audioCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The status travels as its enum constant name; a null status throws at status.name().
     */
    private void sendStatusBroadcast(String file, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app991869.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app991869.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev614087.app991869.extra.FILE", file);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The AudioCache broadcasts below all go through LocalBroadcastManager, so only receivers
     * registered in this process see them.
     */
    final void broadcastDownloaded(String sourceUri, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app991869.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev614087.app991869.extra.TO_PATH", cachePath);
        this.localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String sourceUri, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app991869.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev614087.app991869.extra.TO_PATH", cachePath);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Error with a text; FILE names the source URI or file the error is about.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app991869.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app991869.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev614087.app991869.extra.FILE", file);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with no message, and FILE is set to an empty string, so listeners learn that
     * something failed but not which item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app991869.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app991869.extra.FILE", "");
        this.localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app991869.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app991869.extra.FILENAME", filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app991869.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app991869.extra.FILENAME", filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing here beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev614087.app991869.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev614087.app991869.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FILENAME");
            // A missing name falls back to the current file; when that is empty too, the empty
            // name reaches saveFile and startSaver drops it.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev614087.app991869.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when needsSave finds no change since the last
            // successful save.
            if (!onlyIfChanged || needsSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev614087.app991869.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            // Loads from disk even when the name is already current; loadFile only drops it if the
            // same name is loading.
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev614087.app991869.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev614087.app991869.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app991869.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY", false);
            // The autoplay intent is passed on untouched; it is fired on a cache hit or when the
            // download ends.
            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY_INTENT");
            queueDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev614087.app991869.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // start intent arrives.
        return android.app.Service.START_NOT_STICKY;
    }

    /**
     * Ignores null or empty names and a name already loading. Loading the waiting nextFile clears
     * it, so the saver handlers do not load it again.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev614087.app991869.extra.FILENAME", filename);
            this.loadingFile = filename;
            startService(intent);
            if (filename.equals(this.nextFile)) {
                this.nextFile = "";
            }
        }
    }

    /**
     * Starts a loader for another cache file with MERGE_AND_DELETE, so its LOADED result folds
     * that file into the current map and removes it. Skipped for the current file and for names
     * flagged by markNotFound. loadingFile is not set, so such loads are neither deduplicated nor
     * matched by the plain result handling.
     */
    public final void loadAndMerge(String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev614087.app991869.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev614087.app991869.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * With the same name as now, nothing happens. With no current file yet, the items gathered so
     * far carry over into the new file's map. Otherwise the old map is registered and saved under
     * its own name, so it stays findable by name, and the new file is made current without
     * transfer. With no map held at all, no save happens and the new file starts fresh.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.audioCache != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }
                registerCache(this.currentFile, this.audioCache);
                saveFile(this.currentFile);
            }
            setCurrentCache(filename, false);
        }
    }

    /**
     * Only items in QUEUED or DOWNLOADING state get a cancel request. The outcome arrives later as
     * the downloader's CANCELLED broadcast, which sets the status and lowers activeDownloads.
     */
    public final void cancelDownload(String sourceUri) {
        if (this.audioCache != null && sourceUri != null && sourceUri.length() > 0) {
            CacheItem.CacheState state = this.audioCache.getStatus(sourceUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev614087.app991869.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI", sourceUri);
                intent.putExtra("com.mivorio.dev614087.app991869.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev614087.app991869.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once deletion is handled or started, not once the file is gone; the background
     * result arrives in the callback. Returns false when no map is held, the URI is empty,
     * ConnectionPolicy disallows it, or the item is not cached.
     */
    public final boolean deleteItem(final String sourceUri) {
        if (this.audioCache != null && sourceUri != null && sourceUri.length() > 0 && ConnectionPolicy.isAllowed() && this.audioCache.isCached(sourceUri)) {
            final String targetPath = this.audioCache.getPath(sourceUri);
            // An empty stored path leaves the item unchanged and still reports true.
            if (targetPath == null || targetPath.length() <= 0) {
                return true;
            }
            // A file that is already missing resets the item to not downloaded and READY at once,
            // with no DELETED broadcast.
            if (!new File(targetPath).exists()) {
                this.audioCache.setDownloaded(sourceUri, false);
                this.audioCache.setStatus(sourceUri, CacheItem.CacheState.READY);
                return true;
            } else {
                // The callback runs later and writes to audioCache as it is at that time, which is
                // another file's map if the current file changed meanwhile.
                FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteResult(boolean success) {
                        if (success) {
                            audioCache.setDownloaded(sourceUri, false);
                            audioCache.setStatus(sourceUri, CacheItem.CacheState.READY);
                            broadcastDeleted(sourceUri, targetPath);
                            return;
                        }
                        broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, targetPath));
                    }
                };
                FileDeleteTask deleteTask = new FileDeleteTask(callback);
                deleteTask.execute(targetPath);
                return true;
            }
        }
        return false;
    }

    /**
     * The three setters pass straight to the current map; a status change there reaches
     * statusListener, which stamps loadedAt and broadcasts it.
     */
    public final void setItemStatus(String sourceUri, CacheItem.CacheState status) {
        if (this.audioCache != null) {
            this.audioCache.setStatus(sourceUri, status);
        }
    }

    public final void setItemDownloaded(String sourceUri, boolean value) {
        if (this.audioCache != null) {
            this.audioCache.setDownloaded(sourceUri, value);
        }
    }

    public final void setItemProgress(String sourceUri, int value) {
        if (this.audioCache != null) {
            this.audioCache.setProgress(sourceUri, value);
        }
    }

    /**
     * Tracked means the map has an entry for the URI, whatever its state; isCached asks the map
     * whether the item counts as cached.
     */
    public final boolean isTracked(String sourceUri) {
        if (this.audioCache != null) {
            return this.audioCache.contains(sourceUri);
        }
        return false;
    }

    public final boolean isCached(String sourceUri) {
        if (this.audioCache != null) {
            return this.audioCache.isCached(sourceUri);
        }
        return false;
    }

    /**
     * Returns an empty string rather than null when no map is held.
     */
    public final String getFilePath(String sourceUri) {
        if (this.audioCache != null) {
            return this.audioCache.getPath(sourceUri);
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is held.
     */
    public final CacheItem getItem(String sourceUri) {
        if (this.audioCache != null) {
            return this.audioCache.getItem(sourceUri);
        }
        return CacheItem.empty();
    }

    /**
     * Null-safe check against the lazily created pending set.
     */
    final boolean isPendingDownload(String sourceUri) {
        return this.pendingDownloads != null && sourceUri != null && this.pendingDownloads.contains(sourceUri);
    }

    /**
     * Returns true when the URI is already pending, when it was served from the cache, or when a
     * download was started; false with no map, a null or empty URI, or when ConnectionPolicy
     * forbids a network download.
     */
    public final boolean queueDownload(String sourceUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns before anything else, so a second request neither restarts
        // the download nor raises activeDownloads.
        if (isPendingDownload(sourceUri)) {
            return true;
        }
        if (this.audioCache == null || sourceUri == null || sourceUri.length() <= 0) {
            return false;
        }

        boolean alreadyInCache;
        // overwrite forces a fresh download even for an item the map counts as cached.
        if (overwrite) {
            alreadyInCache = false;
        } else {
            alreadyInCache = this.audioCache.isCached(sourceUri);
        }

        if (alreadyInCache) {
            String targetPath = this.audioCache.getPath(sourceUri);
            // A cached entry whose file has vanished falls through and is downloaded again.
            if (new File(targetPath).exists()) {
                this.audioCache.setStatus(sourceUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev614087.app991869.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI", sourceUri);
                intent.putExtra("com.mivorio.dev614087.app991869.extra.TO_PATH", targetPath);
                this.localBroadcaster.sendBroadcast(intent);
                if (autoplay && autoplayIntent != null) {
                    try {
                        // Autoplay fires at once for a cache hit; a cancelled PendingIntent is
                        // ignored.
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                return true;
            }
        }

        if (!ConnectionPolicy.isAllowed()) {
            return false;
        }

        this.audioCache.setStatus(sourceUri, CacheItem.CacheState.QUEUED);
        // mkdirs returns false when the directory already exists; the result is not checked.
        new File(this.audioCache.getDirectory()).mkdirs();
        // The generated path is stored on the item first, and TO_PATH is then read back from the
        // map.
        String targetFile = this.audioCache.generatePath(sourceUri);
        this.audioCache.setPath(sourceUri, targetFile);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev614087.app991869.extra.TO_PATH", this.audioCache.getPath(sourceUri));
        intent.putExtra("com.mivorio.dev614087.app991869.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY", autoplay);
        // Names the file that owns this download; the receivers compare it with currentFile to
        // tell whether a result belongs to the map held now.
        intent.putExtra("com.mivorio.dev614087.app991869.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        intent.putExtra("com.mivorio.dev614087.app991869.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivorio.dev614087.app991869.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev614087.app991869.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter rises before startForeground; each counted DOWNLOADED, CANCELLED or ERROR
        // result lowers it. Example: two queued downloads give 2; the first DOWNLOADED leaves 1
        // and the notification stays, the second gives 0, which saves the map if dirty and removes
        // the notification.
        this.activeDownloads++;
        // Puts the service in the foreground under this notification id; the PROGRESS handler
        // later replaces the same notification.
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        addPendingDownload(sourceUri);
        return true;
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String sourceUri) {
        return queueDownload(sourceUri, false, false, null);
    }

    /**
     * Handles FileDownloader results. A result is applied to the current map when its owner file
     * is current or the map already tracks the URI; the pending set and activeDownloads change
     * only for current-file results or URIs still pending here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String ownerFilename = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = false;
            // A missing owner name never matches, so such results are only applied when the map
            // already tracks the URI.
            if (ownerFilename != null && ownerFilename.equals(currentFile)) {
                isCurrentFile = true;
            }
            if ("com.mivorio.dev614087.app991869.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && (isCurrentFile || AudioCacheService.this.audioCache.contains(sourceUri))) {
                    String targetPath = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.TO_PATH");
                    AudioCacheService.this.audioCache.setStatus(sourceUri, CacheItem.CacheState.DOWNLOADING);
                    // The pending set ignores a URI that is already in it.
                    addPendingDownload(sourceUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev614087.app991869.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev614087.app991869.extra.FROM_URI", sourceUri);
                    broadcast.putExtra("com.mivorio.dev614087.app991869.extra.TO_PATH", targetPath);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(broadcast);
                }
            }
            if ("com.mivorio.dev614087.app991869.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentFile || audioCache.contains(sourceUri)) {
                        String targetPath = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.TO_PATH");
                        audioCache.setDownloaded(sourceUri, true);
                        // setDownloaded comes before the status change, so statusListener reports
                        // DOWNLOADED for an item already marked downloaded.
                        audioCache.setStatus(sourceUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the pending entry is removed below, since
                        // isPendingDownload would be false afterwards.
                        boolean trackDownload = isCurrentFile || AudioCacheService.this.isPendingDownload(sourceUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourceUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(sourceUri, targetPath);
                        if (trackDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Also runs after the block above for a URI that the current map tracks but
                    // another file owns.
                    if (!isCurrentFile) {
                        // Download belongs to another cache file: let the updater record it there
                        String cachePath = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.TO_PATH");
                        if (ownerFilename != null && !ownerFilename.isEmpty() && !sourceUri.isEmpty() && cachePath != null && !cachePath.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev614087.app991869.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The updater gets every downloader extra, including the autoplay
                                // ones, plus the owner name, key and path set below.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev614087.app991869.extra.AUDIO_CACHE_FILENAME", ownerFilename);
                            updateIntent.putExtra("com.mivorio.dev614087.app991869.extra.KEY", sourceUri);
                            updateIntent.putExtra("com.mivorio.dev614087.app991869.extra.PATH", cachePath);
                            // A URI the current map does not track stays in pendingDownloads here,
                            // so AudioCacheUpdaterReceiver lowers the count when the updater
                            // answers.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev614087.app991869.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && (isCurrentFile || AudioCacheService.this.audioCache.contains(sourceUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev614087.app991869.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev614087.app991869.extra.TOTAL_BYTES", 0);
                    String targetPath = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.TO_PATH");
                    // Example: a TO_PATH of a/b/song.mp3 gives song.mp3. A backslash is looked for
                    // only when there is no forward slash, and a path without any separator is
                    // shown whole.
                    String filenameOnly = "";
                    if (targetPath != null) {
                        filenameOnly = targetPath;
                        int lastSlash = targetPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = targetPath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            filenameOnly = targetPath.substring(lastSlash + 1);
                        }
                    }
                    // Reuses the shared builder and the notification id from queueDownload,
                    // replacing the foreground notification in place. Byte counts are cast to int
                    // for the progress bar.
                    notificationManager.notify(R.id.audio_download_notification,
                            getNotificationBuilder().setContentText(filenameOnly)
                                    .setProgress((int)totalBytes, (int)progressBytes, false)
                                    .build());
                }
            }
            if ("com.mivorio.dev614087.app991869.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentFile || audioCache.contains(sourceUri)) {
                        audioCache.setStatus(sourceUri, CacheItem.CacheState.CANCELLED);
                        // Same bookkeeping as DOWNLOADED, but with no DOWNLOADED broadcast and no
                        // forwarding to the updater.
                        if (isCurrentFile || AudioCacheService.this.isPendingDownload(sourceUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(sourceUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev614087.app991869.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && (isCurrentFile || audioCache.contains(sourceUri))) {
                    audioCache.setStatus(sourceUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.ERROR_MESSAGE");
                    // With a message the error goes out naming the source URI; without one,
                    // broadcastError sends a generic error with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev614087.app991869.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev614087.app991869.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.mivorio.dev614087.app991869.extra.FILE", sourceUri);
                        AudioCacheService.this.localBroadcaster.sendBroadcast(broadcast);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentFile || AudioCacheService.this.isPendingDownload(sourceUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourceUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that the downloader receiver forwarded
     * because another file owns them.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app991869.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.KEY");
                if (sourceUri != null && sourceUri.length() > 0) {
                    String targetPath = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY", false);
                    // Autoplay fires only now, once the update for the owning file has been saved.
                    if (autoplay) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev614087.app991869.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only URIs still pending here, meaning downloads this service counted and did
                    // not already settle, lower activeDownloads; others get only the DOWNLOADED
                    // broadcast.
                    if (AudioCacheService.this.isPendingDownload(sourceUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourceUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(sourceUri, targetPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(sourceUri, targetPath);
                    }
                }
            } else if ("com.mivorio.dev614087.app991869.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update changes only the bookkeeping; no broadcast is sent.
                String sourceUri = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.KEY");
                if (sourceUri != null && sourceUri.length() > 0 && AudioCacheService.this.isPendingDownload(sourceUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(sourceUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev614087.app991869.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: bookkeeping only, no broadcast.
                String sourceUri = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.KEY");
                if (sourceUri != null && sourceUri.length() > 0 && AudioCacheService.this.isPendingDownload(sourceUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(sourceUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A result is handled only when its name equals savingFile. Each handled outcome clears
     * savingFile so a later save can start, then loads nextFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app991869.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // Example: a save started at 1000 and a status change at 1005 give savedAt
                    // 1000 and loadedAt 1005, so the map stays dirty and is saved again later.
                    AudioCacheService.this.savedAt = AudioCacheService.this.savingSince;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev614087.app991869.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev614087.app991869.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcaster.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app991869.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // A cancelled save is reported under AudioCache CANCELLED; savedAt keeps its
                    // old value, so the map stays dirty.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev614087.app991869.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // A failed save gives the generic error broadcast with no file name; the map
                    // stays dirty.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, both plain loads of the current file and MERGE_AND_DELETE
     * loads started by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app991869.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FILENAME");
                // A LOADED result without a name is ignored.
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app991869.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merge the loaded cache into the current one, then delete its file
                    boolean merged = false;
                    // Merging happens only when a map is registered under filename; without one
                    // nothing changes and no LOADED broadcast goes out.
                    if (filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap cache = AudioCacheService.getCache(filename);
                        if (cache != null) {
                            if (cache != null) {
                                cache.removalListener = mapListener;
                                cache.statusListener = statusListener;
                                // The loaded map takes in the current items and then replaces
                                // audioCache under the current name; the loaded file's own
                                // registry entry is removed below.
                                if (cache != audioCache && audioCache != null) {
                                    cache.mergeFrom(audioCache);
                                }
                                audioCache = cache;
                                AudioCacheService.registerCache(currentFile, audioCache);
                            }
                            // The merged file sits in app-private storage from getFileStreamPath;
                            // it is deleted in the background and the result is not used.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteResult(boolean success) {
                                    }
                                };
                                FileDeleteTask deleteTask = new FileDeleteTask(callback);
                                deleteTask.execute(path);
                            }
                            // Flagging the name stops loadAndMerge from loading it again, even if
                            // the delete fails.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (AudioCacheService.caches != null) {
                                AudioCacheService.caches.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Marks the combined map dirty so it is saved under the current name.
                        AudioCacheService.this.loadedAt = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else if (filename.equals(AudioCacheService.this.currentFile)) {
                    // transfer=true lets items set while the load ran merge into the loaded map.
                    AudioCacheService.this.setCurrentCache(filename, true);
                    if (filename.equals(AudioCacheService.this.nextFile)) {
                        AudioCacheService.this.nextFile = "";
                    }
                    // Stamping loadedAt makes the freshly loaded map count as dirty until its next
                    // save.
                    AudioCacheService.this.loadedAt = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev614087.app991869.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev614087.app991869.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app991869.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so later loadAndMerge calls skip it; no error
                // is broadcast.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev614087.app991869.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app991869.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are not reported; errors of plain loads are matched
                // against loadingFile.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }
}
