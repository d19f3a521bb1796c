/*
 * Runs the same tests on each of eight playlist screens, opened through ScreenTestBase. They check
 * the screen's title and track rows, and the manager requests it makes on a first and a later
 * start. They also check that a tapped row plays through the service, and what the track-info
 * dialog shows for a live stream and for a bundled asset. The station tests use a local status
 * page whose text and request count the test controls. The asset test registers tags for the
 * asset's data source.
 */
package com.mivorio.dev614087.app991869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;

/** The eight screens that list tracks, play them and show track info, each opened from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistActivityTest extends ScreenTestBase {
    /**
     * Compared with getLastError after a status lookup fails.
     */
    private static final String LIVE = "http://127.0.0.1:8379/stream";

    /**
     * "{0}" names each run after the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each screen's title, and the tag its pieces show beside artist and album: year or genre.
        return Arrays.asList(new Object[][]{
                {Audio549308.class, "Chimes", "Ambient"}, {Audio549352.class, "Bells", "Ambient"},
                {Audio549368.class, "Signals", "2026"}, {Audio549557.class, "Beeps", "2026"},
                {Audio549561.class, "Pings", "Ambient"}, {Audio549567.class, "Hums", "2026"},
                {Audio549573.class, "Buzzes", "Ambient"}, {Audio549574.class, "Whistles", "2026"}});
    }

    private final Class<? extends PlaylistActivity> screen;
    private final String title;
    /**
     * Year or genre, whichever the screen shows beside artist and album.
     */
    private final String shownTag;
    private final String name;

    public PlaylistActivityTest(Class<? extends PlaylistActivity> screen, String title, String shownTag) {
        this.screen = screen;
        this.title = title;
        this.shownTag = shownTag;
        // The simple name builds file names and action prefixes, e.g. Audio549308 gives
        // "Audio549308_playlist.json".
        this.name = screen.getSimpleName();
    }

    /** Every text the dialog shows, one a line. */
    private static String shown(Dialog dialog) {
        // Visible TextViews are read depth first with a newline after each, even empty ones, so an
        // empty text shows as a blank line, as in "Local radio\n\nEvening show".
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Asks for a track's info and returns what the info dialog shows, once it shows. */
    private String trackInfo(Activity activity, int position) throws Exception {
        pick(activity, position, R.string.audio_context_menu_track_info);
        // A progress dialog shows while the lookup runs; await then waits until the latest dialog
        // is a showing AlertDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        String text = shown(info);
        // Dismissed so that the next call's latest dialog is a new one.
        info.dismiss();
        return text;
    }

    @Test
    public void listsItsTracksExpandedOnFirstStartAndLoadedOnTheNext() throws Exception {
        ActivityController<? extends PlaylistActivity> first = open(screen, -1);
        assertEquals(title, first.get().getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Low tone", "High tone", "Local radio"), rowTitles(first.get()));
        // For example P + "Audio549308.PlaylistManager.action."; the first start must have sent
        // EXPAND with this prefix and saved the list file.
        String prefix = P + name + ".PlaylistManager.action.";
        assertTrue(actions(host.delivered).contains(prefix + "EXPAND"));
        assertTrue(first.get().getFileStreamPath(name + "_playlist.json").exists());

        // The first screen is fully destroyed and the host's log cleared, so the second start's
        // first request sits at index 0.
        first.pause().stop().destroy();
        host.delivered.clear();
        PlaylistActivity second = open(screen, -1).get();
        assertEquals(Arrays.asList("Low tone", "High tone", "Local radio"), rowTitles(second));
        // A saved file exists now, so the second start sends LOAD first and never EXPAND.
        assertEquals(prefix + "LOAD", host.delivered.get(0).getAction());
        assertFalse(actions(host.delivered).contains(prefix + "EXPAND"));
    }

    @Test
    public void aTappedTrackPlaysThroughTheService() throws Exception {
        // Row 1 is "High tone"; tapping it leaves the host's player Playing that item.
        tapRow(open(screen, -1).get(), 1);
        assertEquals(AudioService.PlaybackState.Playing, host.player.getState());
        assertEquals("High tone", host.player.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTheStationAndSkipsAStreamWhoseStatusFailed() throws Exception {
        // The status server must be running before the screen opens and asks for station info.
        serve();
        PlaylistActivity activity = open(screen, -1).get();
        String station = trackInfo(activity, 2);
        assertTrue(station, station.contains("Local radio\n\nEvening show"));
        assertTrue(station, station.contains("The stream is online\n5 listeners (4 unique)\nPeak: 12 listeners\nRoom for 100 listeners\n128 kbit/s"));

        // A status page that holds no status line is remembered: the next lookup is skipped.
        statusPage = "<html><body>down for maintenance</body></html>";
        for (int lookup = 0; lookup < 2; lookup++) {
            String text = trackInfo(activity, 2);
            assertTrue(text, text.contains("Local radio"));
            assertFalse(text, text.contains("The stream is"));
        }
        assertEquals(LIVE, activity.getLastError());
        // The first lookup made request 1. The first loop pass made request 2, found no status
        // line and recorded the stream in getLastError. The second pass skipped the request, so
        // the count stays at 2.
        assertEquals(2, statusRequests);
    }

    @Test
    public void trackInfoShowsABundledTracksTagsOrFailsWithAToast() throws Exception {
        // substring(5) drops "Audio", so Audio549308 gives folder
        // "Audio549308/playlist_991869_614087_549308".
        String folder = name + "/playlist_991869_614087_" + name.substring(5);
        try (AssetFileDescriptor tone = host.app.getAssets().openFd(folder + "/low_tone.ogg")) {
            // The shadow retriever matches metadata by data source, so the descriptor, offset and
            // length must be the same ones the screen passes when it reads the asset.
            DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        }
        PlaylistActivity activity = open(screen, -1).get();
        String tags = trackInfo(activity, 0);
        // Each screen must show title, artist, album and its own tag, year or genre.
        assertTrue(tags, tags.contains("Low tone") && tags.contains("Mivorio") && tags.contains("Tones") && tags.contains(shownTag));

        // A saved list whose asset folder is gone: the lookup fails.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(activity, name + "_playlist.json");
        Playlist saved = loader.getPlaylist(activity);
        // The folder is changed in the saved file, so the next screen loads a list whose assets
        // cannot be opened.
        saved.folder = "gone";
        new Playlist.PlaylistLoader(saved).save(activity, name + "_playlist.json");
        PlaylistActivity stale = open(screen, -1).get();
        pick(stale, 0, R.string.audio_context_menu_track_info);
        // Idling lets the failed lookup post its toast.
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // No dialog owned by the stale screen may be left showing after the failure.
            assertFalse(dialog.isShowing() && dialog.getOwnerActivity() == stale);
        }
    }
}
