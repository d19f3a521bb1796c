/*
 * Shows a track list, plays a tapped track through AudioService, and looks up one track's info
 * from the context menu. When the screen opens, onCreate either builds the list straight from the
 * four array resources or asks the manager service for "<SimpleName>_playlist.json".
 * playlistReceiver then shows what the manager loaded, or on a miss has it expand and save the
 * list. The lookup runs in order: onContextItemSelected sets pendingItem and shows dialog 3;
 * onPrepareDialog starts the task for the item's kind; the subclass's pieces fill trackInfoText
 * and show dialog 2.
 */
package com.mivorio.dev614087.app991869;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import java.io.IOException;

/**
 * A screen that lists its tracks, plays a tapped one through AudioService and shows a track's info
 * from its context menu. The list is built from the screen's four track arrays, loaded through its
 * own playlist manager from "<Screen>_playlist.json", or expanded and saved there when no fresh
 * file exists. The track-info lookup runs through the subclass's own pieces: dialog 3 waits while it
 * runs, then the pieces fill the subclass's fields and show dialog 2.
 */
abstract class PlaylistActivity extends MivorioActivity implements PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuCreateListener {
    /**
     * Prefix for every extra key sent to the manager service; the manager reads the same full key
     * names.
     */
    private static final String EXTRA = "com.mivorio.dev614087.app991869.PlaylistManager.extra.";

    private final int titleRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int typesRes;
    private final int rowLayoutRes;
    private final Class<?> manager;
    private final String managerPrefix;

    /**
     * The list shown and played; it stays null until onCreate builds it or the receiver takes it
     * from the manager, and tapping a row needs it set.
     */
    Playlist playlist;
    private RecyclerView recyclerView;
    private AudioService audioService;
    /**
     * Created on the main thread, so posted pieces run on the UI thread after the current call
     * returns.
     */
    final Handler handler = new Handler();
    /** The track whose info is being looked up, and the lookup. */
    AudioItem pendingItem;
    /**
     * The running lookup; it is cancelled when dialog 3 is cancelled or the screen is destroyed.
     */
    MetadataTask pendingTask;
    /** What dialog 2 shows as its message. */
    String trackInfoText = "";

    PlaylistActivity(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int typesRes, int rowLayoutRes,
            Class<?> manager, String managerPrefix) {
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
        this.rowLayoutRes = rowLayoutRes;
        this.manager = manager;
        this.managerPrefix = managerPrefix;
    }

    /** The screen's own playlist manager's status and current list. */
    abstract boolean isLoadingOrExpanding();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The screen's track-info pieces: the live stream's, the tags', the no-lookup and the failure one. */
    abstract Loader.ItemCallback newSourceCallback(AudioItem item);

    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    abstract Runnable newNoLookup(AudioItem item);

    abstract Runnable newFailure();

    /** The stream whose status page failed last, as the live-stream piece keeps it. */
    abstract String getLastError();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // While the manager is still busy, no second request is sent; its broadcast reaches
        // playlistReceiver once onStart has registered it.
        if (!isLoadingOrExpanding()) {
            // A file that can be expanded goes through the manager with a one-day maximum age, so
            // an older saved file counts as not loaded; otherwise the list is built here at once.
            if (Playlist.isExpandable(this, typesRes, filesRes)) {
                startService(new Intent(managerPrefix + "action.LOAD", null, this, manager)
                        .putExtra(EXTRA + "FILENAME", getPlaylistFile())
                        .putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
            } else {
                playlist = newExpander().withResources(this, filesRes, titlesRes, descriptionsRes, typesRes).build();
                showPlaylist();
            }
        }
    }

    private String getPlaylistFile() {
        return getClass().getSimpleName() + "_playlist.json";
    }

    /** The screen's list before its tracks are added: its asset folder, origin and id. */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The name is the simple class name, a slash, and a prefix followed by that name minus its
        // first five characters. A simple name of exactly five characters gives an empty suffix,
        // and a shorter one makes substring throw.
        expander.name = getClass().getSimpleName() + "/playlist_991869_614087_" + getClass().getSimpleName().substring(5);
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.id = getClass().getName();
        return expander;
    }

    private void showPlaylist() {
        // The first list creates the adapter, with this screen as both click and menu listener;
        // later lists only replace the adapter's data.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutRes));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a miss, the manager first gets an empty, named list as its current one, then is
            // told to expand the resources and save the result under the same file name. That save
            // lets the next LOAD find a fresh file.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                setCurrentPlaylist(newExpander().build());
                startService(new Intent(managerPrefix + "action.EXPAND", null, PlaylistActivity.this, manager)
                        .putExtra(EXTRA + "FILES_RES_ID", filesRes)
                        .putExtra(EXTRA + "TITLES_RES_ID", titlesRes)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsRes)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesRes)
                        .putExtra(EXTRA + "FILENAME", getPlaylistFile())
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else if (getCurrentPlaylist() != null) {
                // LOADED and EXPANDED both read the manager's current list; if it is null, the
                // broadcast is ignored and the screen keeps what it had.
                playlist = getCurrentPlaylist();
                showPlaylist();
            }
        }
    };

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs, audioService is null, and onItemClick ignores taps.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Binding creates the service if it is not running; the binding is released in onStop.
        bindService(new Intent("com.mivorio.dev614087.app991869.audio.action.START", null, this, AudioService.class),
                playerConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered only between onStart and onStop, so broadcasts sent while the
        // screen is stopped are not seen here.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(playerConnection);
        // Cleared by hand because onServiceDisconnected is not called on a normal unbind.
        audioService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            // Interrupts a lookup still running so its result does not arrive after the screen is
            // gone.
            pendingTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // A position of -1 comes from a row that is no longer bound, and is dropped.
        if (position >= 0 && audioService != null) {
            // The current index is set first so the service starts from the tapped row. The play
            // intent then repeats the position as TRACK_INDEX.
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.prepare(false);
            startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                    .putExtra("com.mivorio.dev614087.app991869.extra.TRACK_INDEX", position));
        }
    }

    /** Only track info is offered here: the adapter's play and download entries are taken out. */
    @Override
    public void onContextMenuCreate(ContextMenu menu, int position) {
        // Groups 11 to 19 cover every player and cache entry the adapter adds, including the
        // unused 15; none of them can reach this screen.
        for (int group = 11; group <= 19; group++) {
            menu.removeGroup(group);
        }
        // The item id carries the row position, which onContextItemSelected turns back into the
        // track.
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 6 is handled here; every other group falls through to the superclass.
        if (item.getGroupId() == 6) {
            pendingItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // Built once and reused by showDialog; only its cancel listener touches the lookup
            // state.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                    }
                    pendingTask = null;
                    pendingItem = null;
                    // Removing the dialog, rather than only dismissing it, makes the next
                    // showDialog(3) build a new one.
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        if (id == 2) {
            // The message starts empty but must be set here so the dialog has a message view to
            // update; onPrepareDialog fills the real text each time it is shown.
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Showing dialog 3 starts the lookup: a live stream's status page, unless it failed last time,
     * or the tags of a bundled or remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            fillTrackInfo(dialog);
        } else if (id == 3 && pendingItem != null) {
            AudioItem item = pendingItem;
            if (item.source.isLive()) {
                // A stream whose status page failed last time is not fetched again; the no-lookup
                // piece runs instead.
                if (!item.url.equals(getLastError())) {
                    Loader loader = new Loader(newSourceCallback(item));
                    pendingTask = loader;
                    loader.execute(item.url);
                } else {
                    // Posted rather than run here, so it runs after the dialog has been prepared
                    // and shown.
                    handler.post(newNoLookup(item));
                }
            } else if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(newTrackInfoCallback(item));
                try {
                    // The bundled file is opened from the assets under the list's folder.
                    // pendingTask is set only after execute returns, so a failed open leaves no
                    // task to cancel.
                    task.execute(getAssets().openFd(playlist.folder + "/" + item.url));
                    pendingTask = task;
                } catch (IOException e) {
                    // Clearing pendingItem stops a later onPrepareDialog(3) from retrying the same
                    // track without a new menu choice.
                    pendingItem = null;
                    handler.post(newFailure());
                }
            } else {
                FileMetadataTask task = new FileMetadataTask(newTrackInfoCallback(item));
                pendingTask = task;
                // For a file that is neither bundled nor live, the URL itself is handed to the tag
                // reader.
                task.execute(item.url);
            }
        }
    }

    /** Shows the track's info in dialog 2: here, as its message. */
    void fillTrackInfo(Dialog dialog) {
        ((AlertDialog) dialog).setMessage(trackInfoText);
    }

    /** The track's title, and the station's song title after a blank line when the stream sent one. */
    static String getTrackTitle(AudioItem item, LoadResult result) {
        String separator = System.getProperty("line.separator");
        // Identity comparison: only the shared none() instance counts as no result. Example: title
        // "Song" with description "Now" gives "Song", two line separators, then "Now"; an empty
        // description gives "Song".
        return result != LoadResult.none() && result.getDescription().length() > 0 ?
                item.title + separator + separator + result.getDescription() : item.title;
    }

    /** The station's status and listener figures, or "" when the stream's status page gave none. */
    String getStationText(LoadResult result) {
        if (result == LoadResult.none()) {
            return "";
        }
        String separator = System.getProperty("line.separator");
        // Five lines joined by line separators: status (online when online is non-zero), current
        // and unique listeners, peak, maximum and bitrate.
        return getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                + getString(R.string.metadata_bitrate, result.bitrate);
    }

    /** The values that are not empty, one a line: dialog 2's message. */
    static String joinLines(String... values) {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            // Null and empty values are both skipped, and a separator goes only between values
            // kept. Example: ("a", "", null, "b") gives "a", a line separator, then "b".
            if (!TextUtils.isEmpty(value)) {
                text.append(text.length() > 0 ? System.getProperty("line.separator") : "").append(value);
            }
        }
        return text.toString();
    }
}
