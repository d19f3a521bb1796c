/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * both as a status string kept in private SharedPreferences and as local broadcasts.
 * onHandleIntent picks the work by intent action. LOAD reads a file through PlaylistLoader and may
 * reject it as stale. EXPAND builds a new playlist from the static current playlist plus four
 * string-array resources through PlaylistExpander and can then save it. SAVE writes the current
 * playlist to a file. CANCEL is caught in onStartCommand on the main thread and sets volatile
 * flags that the worker checks once its current step finishes.
 */
package com.mivorio.dev614087.app991869;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, so a LOAD
 * followed by an EXPAND runs in that order and the EXPAND sees the playlist the LOAD stored.
 */
public class Audio549573_PlaylistManager extends IntentService {

    /**
     * Each load and save replaces this with a new loader. It is volatile because onStartCommand
     * and onDestroy read it on the main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value that setStatus persists; broadcastError and the not-loaded broadcast send
     * this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a CANCEL intent sets this, it stays true for the rest of this service instance, and
     * every later LOAD or EXPAND in that instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives the service instance, which stops once its queue is empty;
     * EXPAND and SAVE both start from it.
     */
    private static Playlist currentPlaylist;

    public Audio549573_PlaylistManager() {
        super("Audio549573_PlaylistManager");
    }

    /**
     * Prefix plus a suffix such as "action.LOAD" gives exactly the action literals used below,
     * while the extra keys use a shorter prefix without the Audio549573 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app991869.Audio549573" + ".PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Status is read from SharedPreferences rather than from the volatile field, so a caller
     * without a service instance sees the last value the worker committed.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return ((s == PlaylistStatus.LOADING) ||
                (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return ((s == PlaylistStatus.SAVING) ||
                (s == PlaylistStatus.EXPANDING));
    }


    /**
     * A maximum age of 0 turns off the staleness test in loadPlaylist, which applies only when
     * maxAgeMillis is above 0, so a load started this way accepts a playlist of any age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent("com.mivorio.dev614087.app991869.Audio549573.PlaylistManager.action.LOAD",
                null, c, Audio549573_PlaylistManager.class);
        i.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return i;
    }

    /**
     * Returns the loaded playlist or null. Null comes back when the loader was cancelled or
     * failed, which leaves the status at LOADING, when the file is stale, when it is not found, or
     * when reading throws an IOException.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Always load a fresh copy of the playlist.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The clock is read before the load, so the age is measured from the start of the
                // read.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (! (store.isCancelled() || store.hasFailed())) {
                    // With a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit and the result is STALE. A negative age, from
                    // a timestamp in the future, is stale too.
                    long age = now - store.timestamp;
                    // A playlist older than the maximum age is treated as stale
                    if ((maxAgeMillis > 0) &&
                        ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING, whose broadcast may then carry no filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                // SAVED is committed before the broadcast goes out, so receivers that call
                // getStatus already see it.
                setStatus(PlaylistStatus.SAVED);
                Intent b = new Intent();
                b.setAction("com.mivorio.dev614087.app991869.Audio549573.PlaylistManager.broadcast.PLAYLIST_SAVED");
                b.addCategory(Intent.CATEGORY_DEFAULT);
                b.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(b);
                // Returning here keeps a successful save out of the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field first, because broadcastError reads it. commit() writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences(
                "com.mivorio.dev614087.app991869.Audio549573.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * When no status has ever been stored, this returns UNKNOWN. valueOf throws
     * IllegalArgumentException for a stored string that is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs =
                cw.getSharedPreferences("com.mivorio.dev614087.app991869.Audio549573.PlaylistManager",
                        Context.MODE_PRIVATE);
        if ((statusPrefs != null) && statusPrefs.contains("STATUS")) {
            result =
                    PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The status extra comes from the field, so callers set the error status first. A null
     * filename or id simply omits that extra.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the current error status
        Intent b = new Intent();
        b.setAction("com.mivorio.dev614087.app991869.Audio549573.PlaylistManager.broadcast.ERROR");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            b.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            b.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(b);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before it delivers any intent to onHandleIntent, so the
        // broadcast manager is ready for every send.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
                (store != null) && (store.isPending() || store.isRunning())) {
            // Cancel any store processing if we're shutting down (but not
            // if we're in the middle of a save).
            store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        // The expander is only set by EXPAND, so it stays null until an expansion has been
        // started.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            // Cancel any expander processing if we're shutting down
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            final String action = workIntent.getAction();
            Playlist playlist;

            // LOAD marks the status as LOADING before anything else, so isLoadingOrExpanding
            // reports true while the file is read.
            if ("com.mivorio.dev614087.app991869.Audio549573.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                String filename =
                        workIntent.getStringExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME");
                // The maximum playlist age defaults to one day
                long maxAgeMillis = workIntent.getLongExtra(
                        "com.mivorio.dev614087.app991869.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
                    // even when a playlist was returned.
                    if (cancelled || ((store != null) && store.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent b = new Intent();
                        b.setAction("com.mivorio.dev614087.app991869.Audio549573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        b.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.STATUS", status.name());
                        b.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(b);
                    } else { // playlist != null
                        // Indicate that the playlist was loaded
                        if (playlist != null) {
                            Intent b = new Intent();
                            b.setAction("com.mivorio.dev614087.app991869.Audio549573.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            // The assignment writes the static field, so later EXPAND and SAVE
                            // intents use this playlist.
                            this.currentPlaylist = playlist;
                            b.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME", filename);
                            b.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(b);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev614087.app991869.Audio549573.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist.
                // Without one it reports ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = this.currentPlaylist;
                if (original != null) {
                    String playlistId = original.id;
                    // Each of the four resource IDs defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so senders are
                    // expected to supply all four.
                    int filesResId = workIntent.getIntExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = workIntent.getIntExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = workIntent.getIntExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = workIntent.getIntExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String filename =
                            workIntent.getStringExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME");
                    // Because "".equals(null) is false, a missing filename still lets
                    // saveAfterExpanding be true; savePlaylist then rejects the null name and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (! "".equals(filename)) &&
                            workIntent.getBooleanExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    if (cancelled) {
                        playlist = null;
                    } else if (original != null) {

                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(original.id,
                                    original.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions =
                                        r.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        r.getStringArray(trackTypesResId);
                                // Copying the index, shuffle, position and repeat mode carries the
                                // playback state over to the expanded playlist, and the expander's
                                // name comes from the original's folder.
                                expander.currentIndex = original.currentIndex;
                                expander.shuffleMode = original.shuffleMode;
                                expander.position = original.position;
                                expander.repeatMode = original.repeatMode;
                                expander.name = original.folder;
                                playlist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // As with LOAD, cancellation takes precedence over a successfully built
                    // playlist.
                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. currentPlaylist is replaced by
                        // it only after this call.
                        AudioService.onPlaylistExpanded(playlist);
                        // Indicate that the playlist was expanded
                        if (playlist != null) {
                            Intent b = new Intent();
                            b.setAction("com.mivorio.dev614087.app991869.Audio549573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            this.currentPlaylist = playlist;
                            b.putExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(b);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev614087.app991869.Audio549573.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                playlist = this.currentPlaylist;
                String filename =
                        workIntent.getStringExtra("com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev614087.app991869.Audio549573.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app991869.Audio549573.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again marks a pending or running store or
                // expander as cancelled unless a save is in progress.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
