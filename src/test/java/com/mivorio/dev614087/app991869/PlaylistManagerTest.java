/*
 * Runs each playlist manager IntentService one request at a time, using the explicit LOAD, EXPAND,
 * SAVE and CANCEL intents a screen would send. It records the local broadcasts under that
 * manager's prefix and checks both the broadcast action and status and the status stored in
 * preferences. The current playlist is static state read and set through
 * Audio549379_PlaylistManager and cleared before each test. EXPAND works on whatever list LOAD or
 * setCurrentPlaylist left there.
 */
package com.mivorio.dev614087.app991869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The playlist managers, each started with an explicit intent as its screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share one prefix across all managers, while actions, broadcasts and preferences use
     * each manager's own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev614087.app991869.PlaylistManager.extra.";
    private static final String PM379 = "com.mivorio.dev614087.app991869.Audio549379.PlaylistManager.";
    private static final String FILE = "Audio549379_playlist.json";

    /**
     * The eleven managers that the cancel and round-trip tests loop over.
     */
    private static final Class<?>[] MANAGERS = {Audio549308_PlaylistManager.class, Audio549352_PlaylistManager.class,
            Audio549368_PlaylistManager.class, Audio549379_PlaylistManager.class, Audio549453_PlaylistManager.class,
            Audio549557_PlaylistManager.class, Audio549561_PlaylistManager.class, Audio549564_PlaylistManager.class,
            Audio549567_PlaylistManager.class, Audio549573_PlaylistManager.class, Audio549574_PlaylistManager.class};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void clearCurrentPlaylist() {
        // Cleared so a list left by an earlier test cannot satisfy SAVE or EXPAND.
        Audio549379_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Each call adds a receiver; the loops call it once per manager with distinct prefixes, so no
     * broadcast is recorded twice.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private static Intent request(Class<?> manager, String prefix, String action) {
        return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
    }

    /** Runs one request on the manager, then delivers its broadcasts; returns the last one. */
    private <T extends IntentService> Intent run(Class<T> manager, Intent intent) {
        // Fails if the manifest does not declare the manager. handleIntent runs the request
        // synchronously on the test thread, and idling then delivers its broadcasts.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        received.clear();
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
        // Null when the request broadcast nothing.
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    private Intent expandIntent(Class<?> manager, String prefix, boolean save) {
        // Every manager is fed Audio549379's resource arrays, so all of them build the same
        // tracks.
        return request(manager, prefix, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio549379_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio549379_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio549379_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio549379_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** The list a screen hands its manager before expanding: no tracks yet. */
    private static Playlist unexpanded(String folder) {
        // Only id, title and folder are set, so the built list has no tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app());
        expander.id = "com.mivorio.dev614087.app991869.Audio549379";
        expander.title = "Tones";
        expander.name = folder;
        return expander.build();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void save(Playlist playlist, String file) throws Exception {
        new Playlist.PlaylistLoader(playlist).save(app, file);
    }

    private Intent load(long maxAge, String file) {
        Intent intent = request(Audio549379_PlaylistManager.class, PM379, "LOAD").putExtra(EXTRA + "FILENAME", file);
        // A negative maxAge leaves the extra out, so the manager's own default age limit applies.
        if (maxAge >= 0) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }
        return run(Audio549379_PlaylistManager.class, intent);
    }

    private PlaylistStatus storedStatus() {
        return Audio549379_PlaylistManager.getStatus(app);
    }

    /** The status a manager stores, in the preferences named by its prefix. */
    private String storedStatus(String prefix) {
        // The preference file is the prefix without its trailing dot, e.g.
        // "...Audio549379.PlaylistManager." becomes "...Audio549379.PlaylistManager".
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    private static String prefix(Class<?> manager) {
        // "Audio549379_PlaylistManager" becomes the base package plus
        // ".Audio549379.PlaylistManager.".
        return "com.mivorio.dev614087.app991869." + manager.getSimpleName().replace("_", ".") + ".";
    }

    @Test
    public void loadReportsFreshStaleMissingAndBadNames() throws Exception {
        listen(PM379);
        Playlist saved = unexpanded("Audio549379/playlist_991869_614087_549379");
        save(saved, FILE);
        Intent loaded = load(-1, FILE);
        assertEquals(PM379 + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(saved.folder, Audio549379_PlaylistManager.getCurrentPlaylist().folder);
        assertEquals(PlaylistStatus.FRESH, storedStatus());

        Intent missing = load(-1, "none.json");
        assertEquals(PM379 + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, storedStatus());

        // 2 * 86400000 ms is two days, old enough to be reported STALE under the default age.
        saved.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        save(saved, FILE);
        assertEquals("STALE", load(-1, FILE).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, storedStatus());
        // A max age of 0 takes a list of any age.
        assertEquals(PM379 + "broadcast.PLAYLIST_LOADED", load(0, FILE).getAction());

        // An empty file name is an ERROR with ERROR_LOADING, not a NOT_FOUND.
        Intent error = load(-1, "");
        assertEquals(PM379 + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, storedStatus());
    }

    @Test
    public void expandBuildsTheTracksInOrderAndSavesThemForTheNextLoad() throws Exception {
        listen(PM379);
        Audio549379_PlaylistManager.setCurrentPlaylist(unexpanded("Audio549379/playlist_991869_614087_549379"));
        run(Audio549379_PlaylistManager.class, expandIntent(Audio549379_PlaylistManager.class, PM379, true));
        // With save set, EXPANDED is broadcast first and SAVED second.
        assertEquals(PM379 + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("com.mivorio.dev614087.app991869.Audio549379", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PM379 + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, storedStatus());

        Playlist expanded = Audio549379_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio549379_track_titles);
        assertEquals(titles.length, expanded.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], expanded.getItem(i).title);
            assertEquals(app.getResources().getStringArray(R.array.Audio549379_track_descriptions)[i], expanded.getItem(i).description);
        }
        // Track 0 comes from assets and track 2 is a live stream, following the type array.
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).source.isLive());
        assertEquals("Tones", expanded.title);
        assertEquals("Audio549379/playlist_991869_614087_549379", expanded.folder);

        load(-1, FILE);
        Playlist reloaded = Audio549379_PlaylistManager.getCurrentPlaylist();
        // Loading returns a new object equal to the expanded one by both comparisons, with the
        // folder kept.
        assertTrue(reloaded != expanded && reloaded.isSameAs(expanded) && reloaded.isSamePlaylist(expanded));
        assertEquals(expanded.folder, reloaded.folder);
    }

    @Test
    public void saveWritesTheCurrentListOrReportsThatThereIsNone() throws Exception {
        listen(PM379);
        // SAVE with no current list broadcasts ERROR_SAVING.
        Intent none = run(Audio549379_PlaylistManager.class,
                request(Audio549379_PlaylistManager.class, PM379, "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", none.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, storedStatus());

        Playlist current = unexpanded("folder");
        Audio549379_PlaylistManager.setCurrentPlaylist(current);
        Intent saved = run(Audio549379_PlaylistManager.class,
                request(Audio549379_PlaylistManager.class, PM379, "SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PM379 + "broadcast.PLAYLIST_SAVED", saved.getAction());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals("folder", loader.getPlaylist(app).folder);
        // Saving keeps the list's own timestamp instead of writing the save time.
        assertEquals(current.timestamp, loader.timestamp);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        for (Class<?> manager : MANAGERS) {
            @SuppressWarnings("unchecked")
            Class<IntentService> service = (Class<IntentService>) manager;
            String prefix = prefix(manager);
            listen(prefix);
            save(unexpanded("folder"), FILE);
            for (Intent intent : new Intent[]{
                    request(manager, prefix, "LOAD").putExtra(EXTRA + "FILENAME", FILE),
                    expandIntent(manager, prefix, false)}) {
                // The loaded list is the one EXPAND starts from.
                run(service, request(manager, prefix, "LOAD").putExtra(EXTRA + "FILENAME", FILE));
                // Built and created, but not yet run, so the CANCEL below reaches the service
                // before its queued request starts.
                IntentServiceController<IntentService> controller = Robolectric.buildIntentService(service, intent).create();
                controller.get().onStartCommand(request(manager, prefix, "CANCEL"), 0, 1);
                // Cleared after the cancel, so only broadcasts from running the cancelled request
                // are counted.
                received.clear();
                controller.handleIntent();
                ShadowLooper.idleMainLooper();
                // A cancel that arrives before the request starts is reported once, and its status stays.
                assertEquals(manager.getSimpleName(), 1, received.size());
                assertEquals(prefix + "broadcast.ERROR", received.get(0).getAction());
                assertEquals(intent.getAction().endsWith("LOAD") ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING",
                        received.get(0).getStringExtra(EXTRA + "STATUS"));
                assertEquals(received.get(0).getStringExtra(EXTRA + "STATUS"), storedStatus(prefix));
            }
        }
    }

    @Test
    public void everyManagerLoadsExpandsAndSavesUnderItsOwnPrefix() throws Exception {
        for (Class<?> manager : MANAGERS) {
            @SuppressWarnings("unchecked")
            Class<IntentService> service = (Class<IntentService>) manager;
            String prefix = prefix(manager);
            listen(prefix);
            // The folder is named after the manager so the check below shows which list was saved.
            save(unexpanded(manager.getSimpleName()), FILE);

            Intent loaded = run(service, request(manager, prefix, "LOAD").putExtra(EXTRA + "FILENAME", FILE));
            assertEquals(manager.getSimpleName(), prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
            Intent expanded = run(service, expandIntent(manager, prefix, false));
            assertEquals(manager.getSimpleName(), prefix + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
            // The file is deleted so that the following load can only find what SAVE wrote.
            new java.io.File(app.getFilesDir(), FILE).delete();
            Intent saved = run(service, request(manager, prefix, "SAVE").putExtra(EXTRA + "FILENAME", FILE));
            assertEquals(manager.getSimpleName(), prefix + "broadcast.PLAYLIST_SAVED", saved.getAction());

            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, FILE);
            // The saved list holds every track from the files array.
            assertEquals(app.getResources().getStringArray(R.array.Audio549379_track_files).length, loader.getPlaylist(app).size());
            assertEquals(manager.getSimpleName(), loader.getPlaylist(app).folder);

            // A file that can't be read ends the load in ERROR_LOADING, not in LOADING.
            try (java.io.FileOutputStream out = app.openFileOutput(FILE, 0)) {
                // "{" is truncated JSON that the loader cannot parse.
                out.write("{".getBytes());
            }
            Intent unreadable = run(service, request(manager, prefix, "LOAD").putExtra(EXTRA + "FILENAME", FILE));
            assertEquals(manager.getSimpleName(), "ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_LOADING", storedStatus(prefix));
        }
    }
}
