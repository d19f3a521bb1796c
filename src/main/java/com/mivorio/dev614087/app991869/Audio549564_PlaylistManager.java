/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it with getStatus,
 * while broadcasts carry the same name in the status extra. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which later EXPAND and SAVE requests read, so a load or
 * setCurrentPlaylist has to come before them. Cancel requests are caught in onStartCommand on the
 * main thread, which sets a flag and cancels the active loader or expander; the worker checks
 * these after each task.
 */
package com.mivorio.dev614087.app991869;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expanding, and saving tasks. The
 * playlist to be loaded is passed in the Intent's string "filename" extra. The status of the current operation can be
 * obtained using the static <code>getStatus()</code> method.
 */
public class Audio549564_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance; volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker thread creates and uses them; the loader is replaced on every load and every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not cleared anywhere here, so it stays true for the rest of this
     * service instance and is checked after a load and before and after an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives a single service instance; EXPAND and SAVE read it, and successful
     * loads and expands replace it.
     */
    private static Playlist currentPlaylist;


    public Audio549564_PlaylistManager() {
        super("Audio549564_PlaylistManager");
    }

    /** Create an Intent to load a playlist via the Playlist Manager. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio549564_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, which only marks a playlist
        // STALE when maxAge is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    private static final String ACTION_LOAD = "com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.action.CANCEL";

    /**
     * Every action and broadcast name above and below starts with this string, so a receiver can
     * match them by prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.";

    /** Get the prefix that should be added to the PlaylistManager's Intent actions. */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * setStatus writes this key in this preferences file and getStatus reads it back by the same
     * names.
     */
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev614087.app991869.Audio549564.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app991869.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app991869.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app991869.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These keys hold the same strings as the matching EXTRA_ keys, so an intent filled using an
     * EXTRA_ name is read here through the PARAM_ name.
     */
    private static final String PARAM_FILES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app991869.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PARAM_FILENAME = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION = "com.mivorio.dev614087.app991869.Audio549564.PlaylistManager.broadcast.ERROR";

    /** Reads the status last stored by the PlaylistManager service. */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        // Reads the persisted value rather than the instance field, so it works from any component
        // even when the service is not running; before any status is stored it returns UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            return PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return defaultValue;
    }

    /**
     * True while the worker is in the LOADING or EXPANDING state as last persisted.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio549564_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader holds the save, so it is left running; an active
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86,400,000 ms (24 h) default applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // Check there's a filename
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so it wins even if a playlist was
                    // loaded; an expander left from an earlier EXPAND in this instance also
                    // counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // If we've loaded a playlist, notify the UI
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers of PLAYLIST_LOADED can read
                            // it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Otherwise, let the UI know the playlist wasn't loaded
                        Intent notLoadedIntent = new Intent();
                        // The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reports failure without
                        // throwing.
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the shared current playlist; nothing in the intent names which playlist
                // to use.
                Playlist playlistToExpand = currentPlaylist;

                // Check we've got a playlist to expand
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;

                // Get the other parameters for the task
                final int filesParam = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                final int titlesParam = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                final int descriptionsParam = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesParam = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                final String filenameParam = intent.getStringExtra(PARAM_FILENAME);
                // An empty filename forces saving off; a null filename still reads the flag, and
                // savePlaylist then reports ERROR_SAVING for it.
                final boolean saveAfterExpanding = "".equals(filenameParam) ?
                        false : intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point skips building, leaving playlist null so
                // the check below reports CANCELLED_EXPANDING.
                if (cancelled) {
                    // If we're cancelled already, do nothing more
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source playlist's id and title, and the
                        // metadata copied below carries the rest over, with the folder becoming
                        // the expander's name.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            // Get the string arrays for the expanded tracks
                            String[] filesArray = resources.getStringArray(filesParam);
                            String[] titlesArray = resources.getStringArray(titlesParam);
                            String[] descriptionsArray = resources.getStringArray(descriptionsParam);
                            String[] trackTypesArray = resources.getStringArray(trackTypesParam);

                            // Set other properties of the expander
                            expander.author = playlistToExpand.author;
                            expander.link = playlistToExpand.link;
                            expander.description = playlistToExpand.description;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.name = playlistToExpand.folder;

                            // The track arrays are passed in the same order they were read, and
                            // the built result becomes the new playlist.
                            playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                if (cancelled || (expander != null && expander.isCancelled())) {
                    // If we're cancelled, do nothing more
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // Otherwise, notify the UI if we've expanded a playlist
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which currentPlaylist becomes
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Saving happens after the EXPANDED broadcast, so listeners see EXPANDED first
                    // and then SAVED or an ERROR_SAVING error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filenameParam);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Sends PLAYLIST_SAVED and returns early on success; invalid arguments and an IOException both
     * fall through to the ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo) {
        if (playlistToSave != null && filenameToSaveTo != null && !"".equals(filenameToSaveTo)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the save loader in the shared field lets a CANCEL intent reach it, while
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filenameToSaveTo);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(PLAYLIST_SAVED_ACTION);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filenameToSaveTo);
                    broadcastManager.sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Status is set before broadcasting because broadcastError copies the current status into
        // the intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameToSaveTo, null);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so broadcastError, called right after, reports the new name
        // even if the preferences write is skipped.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Filename and playlist id are added only when non-null, so a receiver must allow for
        // either extra being absent, for example on an expand with no current playlist.
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns a playlist only when the status ends as FRESH; cancelled, failed, stale, missing and
     * unreadable loads return null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || (loader.hasFailed())) {
                    // Do nothing if loading was cancelled or failed
                } else {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge and the result is STALE; a timestamp in the future gives
                    // a negative age and is also STALE.
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it as currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued, so a cancel
        // can reach the loader or expander while the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent is still passed to super and queued, where onHandleIntent ignores
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
