/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService's
 * single worker thread, one intent at a time. onHandleIntent dispatches by action to loadPlaylist,
 * expandPlaylist or savePlaylist, and each step records progress through setStatus. setStatus
 * persists the status name to private preferences, so the static getStatus and is* helpers can
 * read it from other components. Outcomes go out as local broadcasts carrying the filename,
 * playlist id or status name. The current playlist lives in a static field that a load or
 * expansion replaces before broadcasting, and that expansion and save read, so a load or
 * setCurrentPlaylist must come first. Cancel intents are acted on in onStartCommand on the main
 * thread, which flags the running loader or expander through volatile fields.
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
 * This IntentService handles load, expand and save intents one at a time on a worker thread.
 * Progress is stored in private preferences so other components can query it with getStatus, and
 * results are announced through local broadcasts.
 */
public class Audio549574_PlaylistManager extends IntentService {
    /**
     * Preferences file and key under which setStatus stores the PlaylistStatus name; getStatus
     * reads the same pair, so the two must stay in step.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614087.app991869.Audio549574.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Actions dispatched in onHandleIntent; CANCEL is acted on only in onStartCommand and ignored
     * once it reaches the worker thread.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev614087.app991869.Audio549574.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev614087.app991869.Audio549574.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev614087.app991869.Audio549574.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app991869.Audio549574.PlaylistManager.action.CANCEL";

    /**
     * Extra keys read from incoming intents and written into outgoing broadcasts.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app991869.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app991869.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app991869.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app991869.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app991869.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them; every one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app991869.Audio549574.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app991869.Audio549574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app991869.Audio549574.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app991869.Audio549574.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app991869.Audio549574.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate and used by every broadcast sent from the worker thread.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile. status mirrors the last setStatus call and supplies
     * EXTRA_STATUS for error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand; the load and expand paths check it after their
     * work finishes.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared across service instances. setCurrentPlaylist, a successful load and
     * a successful expansion write it; getCurrentPlaylist, expansion and save read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Every action and broadcast name starts with this prefix, so callers can build or match them
     * from it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app991869.Audio549574.PlaylistManager.";
    }

    // Read status from preferences and return it
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // Stays UNKNOWN when the key has never been written, for example before the service has
        // handled any intent.
        PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String s = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            thisStatus = PlaylistStatus.valueOf(s);
        }
        return thisStatus;
    }

    /**
     * Seeds the playlist that ACTION_EXPAND and ACTION_SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    public Audio549574_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio549574_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs the service context, which is usable once onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone, so a save in progress is not marked cancelled.
        // Otherwise a pending or running loader is marked CANCELLED. The expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() ||
                    loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preferences, so broadcasts built from status and readers
        // of getStatus agree once commit returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so the new status is already stored when the
                // broadcast that follows is sent. Receivers calling getStatus therefore see it.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; the filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist for writing; because status is SAVING here, onDestroy will not
            // mark this loader cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast to listener
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // The early return keeps a successful save from reaching the ERROR_SAVING tail; an
                // IOException from save falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * These helpers read the persisted status rather than the field, so any component can call
     * them without a service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus currentStatus =
                Audio549574_PlaylistManager.getStatus(wrapper);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus currentStatus =
                Audio549574_PlaylistManager.getStatus(wrapper);
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus currentStatus =
                Audio549574_PlaylistManager.getStatus(wrapper);
        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    // Load playlist file on worker thread
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null for a cancelled, failed, stale, missing or unreadable file. NOT_FOUND,
        // ERROR_LOADING or STALE tell which case occurred; a cancelled or failed load sets nothing
        // here, leaving LOADING.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so age is measured against the moment loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    boolean stale = false;
                    // Example: with maxAge at DAY_IN_MILLIS (86,400,000) and a timestamp 25 hours
                    // old, millis is 90,000,000, above maxAge, so the playlist is STALE and null
                    // is returned. A negative age, meaning a timestamp after now, is also stale; a
                    // maxAge of 0 or less skips the check.
                    long millis = now - loader.timestamp;
                    if (maxAge > 0) {
                        if (millis < 0 || millis > maxAge) {
                            stale = true;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    if (!stale) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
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

    static Playlist getCurrentPlaylist() {
        // Null until a load, expansion or setCurrentPlaylist has stored a playlist.
        return sharedPlaylist;
    }

    // Builds an intent that starts loading the given playlist file
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio549574_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Builds a new playlist from the shared playlist's metadata plus tracks read from four
     * string-array resources. On success it replaces the shared playlist and can chain into
     * savePlaylist on the same thread.
     */
    private void expandPlaylist(int filesResId, int titlesResId, int descriptionsResId,
                                int trackTypesResId, String filename, boolean save) {
        Playlist basePlaylist = sharedPlaylist;
        Playlist playlist = null;

        // Expansion needs a playlist already loaded or set through setCurrentPlaylist.
        if (basePlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        // Captured up front so cancellation and error broadcasts can name the base playlist.
        String playlistId = basePlaylist.id;

        // If service has been cancelled
        if (cancelled) {
            // Reported below, as a cancel during expansion is.
        } else {
            Resources res = getResources();
            if (res != null) {
                expander = new Playlist.PlaylistExpander(
                        basePlaylist.id, basePlaylist.title);
                if (expander != null) {
                    // Each id must name an existing string-array resource; getStringArray throws
                    // Resources.NotFoundException otherwise. The 0 default from onHandleIntent
                    // names no resource.
                    String[] mediaFileArray = res.getStringArray(filesResId);
                    String[] titleArray = res.getStringArray(titlesResId);
                    String[] descArray = res.getStringArray(descriptionsResId);
                    String[] trackTypesArray = res.getStringArray(trackTypesResId);

                    // Copies mode, flags, options and extras so the expanded playlist keeps the
                    // base's settings; the base's folder goes into the expander's name.
                    expander.mode = basePlaylist.mode;
                    expander.flags = basePlaylist.flags;
                    expander.options = basePlaylist.options;
                    expander.extras = basePlaylist.extras;
                    expander.name = basePlaylist.folder;
                    playlist = expander.addTracks(mediaFileArray,
                            titleArray, descArray, trackTypesArray).build();
                }
            }
        }

        // Checked after building, so a cancel arriving mid-build discards the result. The same
        // check reports the branch where a cancel came before building started.
        if (cancelled || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        if (playlist != null) {
            // EXPANDED is stored before AudioService is told and before the broadcast, so
            // receivers reading getStatus see it.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
                // Broadcast to listeners
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // sharedPlaylist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist get the expanded playlist.
                sharedPlaylist = playlist;
                intent.putExtra(EXTRA_PLAYLIST_ID,
                        playlist.id);
                broadcastManager.sendBroadcast(intent);
            }
            // The save runs after the expanded broadcast. savePlaylist moves the status through
            // SAVING to SAVED or ERROR_SAVING and sends its own broadcast.
            if (save) {
                savePlaylist(playlist, filename);
            }
        } else {
            // Reached when no playlist was built, for example when resources or the expander were
            // unavailable.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each action stores its status first, so isLoadingOrExpanding and isSavingOrExpanding
        // report work already in progress on this thread.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0,
                // which turns the age check off.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel before or during the load overrides its outcome, which is reported
                    // as CANCELLED_LOADING through the error broadcast.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast to listener
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // sharedPlaylist is set before the broadcast so receivers can read it
                            // through getCurrentPlaylist.
                            sharedPlaylist = playlist;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        // status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the loader failed without throwing.
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast((newIntent));
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves only when the extra asks for it and the filename is not empty. A null
                // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean save =
                        (!"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                        false)
                        );
                expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, save);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; it saves whatever sharedPlaylist holds when this
                // intent runs, which may be null.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Don't handle cancel.  It will be processed in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf with no id stops the service regardless of intents still queued, which
                // leads to onDestroy.
                stopSelf();
            }
        }
        // super queues every intent, the cancel included, for onHandleIntent, which ignores the
        // cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
