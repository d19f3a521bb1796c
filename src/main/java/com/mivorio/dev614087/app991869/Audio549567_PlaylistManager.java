/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist through
 * PlaylistLoader. An expand rebuilds the current playlist with track data from string-array
 * resources through PlaylistExpander. A save writes the current playlist back through
 * PlaylistLoader. Load and expand results go into the static currentPlaylist, which later expand
 * and save requests in the same process read. Progress is persisted as a PlaylistStatus in shared
 * preferences for the static helpers, and a cancel intent sets flags from onStartCommand that the
 * worker checks.
 */
package com.mivorio.dev614087.app991869;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app991869.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app991869.Playlist.PlaylistLoader;
import com.mivorio.dev614087.app991869.Playlist.PlaylistLoader.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549567_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; load, expand and setCurrentPlaylist write it,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it;
     * broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistExpander builder;
    /**
     * Set from onStartCommand on the main thread and read by the worker between steps, so a cancel
     * takes effect without waiting in the intent queue.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader store;
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD = "com.mivorio.dev614087.app991869.Audio549567.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app991869.Audio549567.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app991869.Audio549567.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app991869.Audio549567.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev614087.app991869.Audio549567.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app991869.Audio549567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app991869.Audio549567.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev614087.app991869.Audio549567.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev614087.app991869.Audio549567.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app991869.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app991869.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app991869.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under PREF_STATUS in this private preferences file, as the enum
     * constant's name.
     */
    private static final String PREFS = "com.mivorio.dev614087.app991869.Audio549567.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    //set to 24 hours
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;


    /**
     * The max age of 0 makes loadPlaylist accept a stored playlist of any age; the 24-hour default
     * in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio549567_PlaylistManager.class);
        intent.putExtra(Audio549567_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio549567_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the store loaded without cancel or failure and its timestamp
     * is fresh enough, and then hands it to AudioService. Otherwise it returns null and leaves a
     * status saying why. For example, with maxAge 86,400,000, a timestamp 4,000 ms old is
     * accepted. An age below zero, meaning a timestamp after the load began, counts as STALE
     * unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new PlaylistLoader();
        if (store != null) {
            try {
                long instant = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = instant - store.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            playlist = store.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                    } else {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                    }
                }
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component can query it without binding to the service;
     * UNKNOWN when nothing was stored. Enum.valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the shared prefix of the ACTION_ and BROADCAST_ACTION_ strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app991869.Audio549567.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio549567_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
     * Otherwise a new PlaylistLoader wraps the playlist and writes it, and success broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException x) {
                    x.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field before the preferences, so broadcastError sees the new value. commit
     * writes synchronously, so the static getStatus on another thread reads it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus first; null filename or id
     * extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Audio549567_PlaylistManager() {
        super("Audio549567_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, because every broadcast goes through it and stays
        // inside this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not marked cancelled, so a write in progress can finish. A load in
        // progress is marked CANCELLED, and an expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING)
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = StoreState.CANCELLED;
            }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread, one intent at a time in arrival order. ACTION_CANCEL arrives
     * here too, but its effect happens earlier in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a stored playlist older than 24 hours is treated as stale.
                long loadMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, loadMaxAge);
                    // Cancellation is checked first, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || store != null && store.isCancelled() || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist left by an earlier load or setCurrentPlaylist call;
                // without one the request fails with ERROR_EXPANDING.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = unexpandedPlaylist.id;
                    // Each of the four ids must name a string-array resource; the default 0 names
                    // none.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string. A
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    if (cancelled) {
                        playlist = null;
                    } else if (unexpandedPlaylist == null){
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // The expanded playlist keeps the source id and title. The lines below
                            // copy the other metadata, with folder going into the builder's name.
                            builder = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);
                                builder.author = unexpandedPlaylist.author;
                                builder.genre = unexpandedPlaylist.genre;
                                builder.album = unexpandedPlaylist.album;
                                builder.imageUrl = unexpandedPlaylist.imageUrl;
                                builder.name = unexpandedPlaylist.folder;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // Checked after the build, so a cancel that arrived during addTracks or build
                    // discards the result.
                    if (cancelled || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before the static field is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast and status, so that status is
                        // overwritten by SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static currentPlaylist holds at this point in the queue,
                // including one set by a just-finished expand.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancel flags
        // reach a load or expansion already running. stopSelf then ends the service, and onDestroy
        // cancels again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null)
                store.state = StoreState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();

        }
        return super.onStartCommand(intent, flags, startId);
    }

}
