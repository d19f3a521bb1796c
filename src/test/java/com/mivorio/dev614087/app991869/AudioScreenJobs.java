/*
 * Shared JUnit cases for every audio screen class: a subclass passes in the screen class, its
 * action bar title, whether its elapsed time blinks while paused rather than while playing, and
 * the share texts it builds from tags. From the screen's simple name the constructor derives that
 * screen's playlist action prefix, its saved playlist file and its asset folder. Each test opens
 * the screen through open(), works it with taps, menus and context menu picks, and then checks the
 * player state, toasts, dialogs and the intents recorded in host.delivered. host.runServices()
 * runs what the screen started, so each test decides when that work happens.
 */
package com.mivorio.dev614087.app991869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the complete audio screens, which share one template and one list of tracks: each
 * screen opened from the launcher, with AppHost in the system's place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenJobs<T extends MivorioActivity> extends ScreenTestBase {
    /**
     * Row titles in list order; row 2 is the live stream and row 3 the track at TONE_URL.
     */
    private static final String[] TITLES = {"Low tone", "High tone", "Local radio", "Downloadable tone"};
    /**
     * A fixed loopback port; the tests that fetch this URL, or look up the live stream's status,
     * call serve() first.
     */
    private static final String TONE_URL = "http://127.0.0.1:8379/tone.ogg";
    private final Class<T> screen;
    private final String title;
    private final boolean blinksWhilePaused;
    private final String[] taggedShares;
    private final String manager;
    private final String file;
    private final String folder;

    /** taggedShares: the share texts of "Song" tagged Band, LP, 1999; LP, 1999; 1999. */
    AudioScreenJobs(Class<T> screen, String title, boolean blinksWhilePaused, String... taggedShares) {
        this.screen = screen;
        this.title = title;
        this.blinksWhilePaused = blinksWhilePaused;
        this.taggedShares = taggedShares;
        String name = screen.getSimpleName();
        // Each screen gets its own action prefix, file and folder. For a simple name N, the folder
        // is N + "/playlist_991869_614087_" followed by N without its first five characters.
        manager = P + name + ".PlaylistManager.action.";
        file = name + "_playlist.json";
        folder = name + "/playlist_991869_614087_" + name.substring(5);
    }

    /**
     * -1 opens the screen with no track to play; open(1) plays row 1 as soon as the screen opens.
     */
    private ActivityController<T> open(int autoPlayTrack) throws Exception {
        return open(screen, autoPlayTrack);
    }

    /** Whether the elapsed time blinks over the next second; a time that does not blink is shown. */
    private static boolean blinks(TextView time) {
        // Reads the visibility after 500 ms and again after 1000 ms of looper time; a change means
        // the view blinks. If nothing changed, the view must be VISIBLE, so a time stuck hidden
        // fails instead of passing as steady.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        if (shown == time.getVisibility()) {
            assertEquals(View.VISIBLE, shown);
            return false;
        }
        return true;
    }

    @Test
    public void listsItsTracksExpandedOnFirstStartAndLoadedOnTheNext() throws Exception {
        ActivityController<T> first = open(-1);
        assertEquals(title, first.get().getSupportActionBar().getTitle().toString());
        assertEquals(java.util.Arrays.asList(TITLES), rowTitles(first.get()));
        // On a first start the list is expanded from its assets and saved to this screen's JSON
        // file.
        assertTrue(actions(host.delivered).contains(manager + "EXPAND"));
        assertTrue(first.get().getFileStreamPath(file).exists());

        // Destroying the screen and running what it started leaves the file in place. The second
        // open loads it, with LOAD as the first delivered action, and doesn't expand again.
        first.pause().stop().destroy();
        host.runServices();
        host.delivered.clear();
        T second = open(-1).get();
        assertEquals(java.util.Arrays.asList(TITLES), rowTitles(second));
        assertEquals(manager + "LOAD", host.delivered.get(0).getAction());
        assertFalse(actions(host.delivered).contains(manager + "EXPAND"));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveThePlayer() throws Exception {
        T activity = open(-1).get();
        tapRow(activity, 0);
        assertEquals(AudioService.PlaybackState.Playing, host.player.getState());
        assertEquals("Low tone", text(activity, R.id.track_title));
        assertEquals("1:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        // The elapsed time blinks either while playing or while paused, as each screen's code says.
        TextView time = activity.findViewById(R.id.time_current);
        // Exactly one of the two states blinks, and blinksWhilePaused tells which.
        assertEquals(!blinksWhilePaused, blinks(time));
        click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.player.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(blinksWhilePaused, blinks(time));

        click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.player.getState());
        assertEquals(!blinksWhilePaused, blinks(time));
        click(activity, R.id.next);
        assertEquals("High tone", host.player.getCurrentItem().title);
        assertEquals("High tone", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals("Low tone", host.player.getCurrentItem().title);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true and 30000 ms, as a drag would; the seek
        // and the "0:30" label show only once the looper has idled.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, host.player.getPosition());
        assertEquals("0:30", text(activity, R.id.time_current));

        menu(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.player.getState());
    }

    @Test
    public void shuffleAndRepeatSwitchWithToastsCheckedStatesAndLastingModes() throws Exception {
        T activity = open(-1).get();
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());

        // Starting from off, repeat moves to single, then all, then back to off, and each click
        // has its own toast and checked item.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < toasts.length; i++) {
            click(activity, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(optionsMenu(activity).findItem(checked[i]).isChecked());
        }

        // Modes picked in the menu reach the player when a track is played, and a newly opened
        // screen still shows them checked.
        menu(activity, R.id.repeat_mode_all);
        menu(activity, R.id.shuffle_mode_off);
        tapRow(activity, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getShuffleMode());

        Menu reopened = optionsMenu(open(-1).get());
        assertTrue(reopened.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(reopened.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void theMenuSharesRefreshesGoesToTheCurrentTrackAndStops() throws Exception {
        T activity = open(-1).get();
        // With nothing playing, the app's name is shared.
        menu(activity, R.id.share);
        assertEquals("Listening to Mivorio", sharedText(activity));
        tapRow(activity, 1);
        menu(activity, R.id.share);
        assertEquals("Listening to High tone", sharedText(activity));

        Menu options = shadowOf(activity).getOptionsMenu();
        // The refresh item holds an action view while refreshing; it is cleared once the EXPAND
        // that the refresh started has run.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(options.findItem(R.id.refresh).getActionView());
        host.delivered.clear();
        host.runServices();
        assertEquals(manager + "EXPAND", host.delivered.get(0).getAction());
        assertNull(options.findItem(R.id.refresh).getActionView());
        // The refresh still lists all four tracks.
        assertEquals(TITLES.length, list(activity).getAdapter().getItemCount());

        menu(activity, R.id.goto_current_track);
        // The toast is expected even though row 1 was played before the refresh.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.player.getState());
    }

    @Test
    public void trackInfoShowsTheStationOrNothingForALiveTrack() throws Exception {
        // Status lookups for the live stream go to the page that serve() sets up.
        serve();
        T activity = open(-1).get();
        pick(activity, 2, R.string.audio_context_menu_track_info);
        // A ProgressDialog shows while the status is fetched, and an AlertDialog replaces it when
        // the lookup ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Local radio\n\nEvening show", text(info, R.id.title_text));
        assertEquals("The stream is online\n5 listeners (4 unique)\nPeak: 12 listeners\nRoom for 100 listeners\n128 kbit/s",
                text(info, R.id.shoutcast_text));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // A status page that holds no status line is remembered: the next lookup is skipped.
        statusPage = "<html><body>down for maintenance</body></html>";
        // Both lookups show the same dialog with only the title and the description. A total of 2
        // requests, the good lookup above and the first failed one, shows that the second failed
        // lookup was answered from memory.
        for (int lookup = 0; lookup < 2; lookup++) {
            pick(activity, 2, R.string.audio_context_menu_track_info);
            await(() -> ShadowDialog.getLatestDialog() == info && info.isShowing());
            assertEquals("Local radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("A live stream from this machine.", text(info, R.id.description_text));
            info.dismiss();
        }
        assertEquals(2, statusRequests);
    }

    @Test
    public void trackInfoShowsABundledTracksTagsOrFailsWithAToast() throws Exception {
        // Tags are registered for the exact descriptor range of the bundled asset, so the shadow
        // retriever returns them only when that same range is opened.
        try (android.content.res.AssetFileDescriptor tone = host.app.getAssets().openFd(folder + "/low_tone.ogg")) {
            DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        }
        T activity = open(-1).get();
        choose(activity, 0, R.string.audio_context_menu_track_info);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("Mivorio", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));

        // A saved list whose asset folder is gone: the lookup fails.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The saved list is rewritten with a folder that doesn't exist, and a new screen opens
        // that file.
        loader.load(activity, file);
        Playlist saved = loader.getPlaylist(activity);
        saved.folder = "gone";
        new Playlist.PlaylistLoader(saved).save(activity, file);
        T stale = open(-1).get();
        choose(stale, 0, R.string.audio_context_menu_track_info);
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // No dialog that belongs to the stale screen may be left showing after the failure.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing() && dialog.getOwnerActivity() == stale);
        }
    }

    @Test
    public void aTrackIsSharedAndSetAsEachSoundAfterThePermissions() throws Exception {
        T activity = open(-1).get();
        // The device has external storage; the app targets 28, so MediaStore takes file paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", null);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS starts refused, so the ringtone pick first sends the user to the system
        // settings page.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settingsPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsPage.getAction());
        // With the op allowed, the result coming back from that page leads the screen to ask for
        // storage permission next.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settingsPage, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screen's permission callback is called here with the request code the screen used
        // and a granted result.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the services the screen started, which is where the ringtone gets set.
        host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, the notification and alarm sounds are set at once.
        choose(activity, 1, R.string.audio_context_menu_notification_sound);
        choose(activity, 1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        choose(activity, 2, R.string.audio_context_menu_alarm_sound);
        // The live stream is refused at once with a toast.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(activity, 1, R.string.audio_context_menu_notification_sound);
        // With storage removed, the pick fails with a toast that names the sound type.
        assertEquals("Without storage the track can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        choose(activity, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to High tone", sharedText(activity));
    }

    @Test
    public void theContextMenuPlaysPausesStopsAndRestarts() throws Exception {
        T activity = open(-1).get();
        choose(activity, 1, R.string.audio_context_menu_play);
        assertEquals("High tone", host.player.getCurrentItem().title);
        choose(activity, 1, R.string.audio_context_menu_pause);
        assertEquals(AudioService.PlaybackState.Paused, host.player.getState());
        host.player.seekTo(20000);
        choose(activity, 1, R.string.audio_context_menu_restart);
        // Restart moves the paused track back to position 0 after the seek to 20000.
        assertEquals(0, host.player.getPosition());
        choose(activity, 1, R.string.audio_context_menu_stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.player.getState());
    }

    @Test
    public void aFileIsDownloadedDeletedAndCancelledThroughTheCache() throws Exception {
        serve();
        T activity = open(-1).get();
        choose(activity, 3, R.string.audio_context_menu_download);
        // The download has finished by the time choose returns: the track is cached and the file
        // holds TONE_BYTES bytes.
        assertTrue(host.cache.isCached(TONE_URL));
        File file = new File(host.cache.getFilePath(TONE_URL));
        assertEquals(TONE_BYTES, file.length());
        choose(activity, 3, R.string.audio_context_menu_delete_download);
        // The delete completes later, so the test polls until the URL is no longer cached.
        await(() -> !host.cache.isCached(TONE_URL));
        assertFalse(file.exists());

        // Download and play: the track plays once its file is kept.
        choose(activity, 3, R.string.audio_context_menu_download_and_play);
        // Download and play caches the file first and then plays the track from the list.
        assertTrue(host.cache.isCached(TONE_URL));
        assertEquals("Downloadable tone", host.player.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, host.player.getState());
        choose(activity, 3, R.string.audio_context_menu_delete_download);
        await(() -> !host.cache.isCached(TONE_URL));

        // A download is cancelled while it runs: the system hands the running downloader the cancel.
        hold = new CountDownLatch(1);
        // A fresh hold is set before the pick, and halfSent shows when the served body has got
        // halfway. pick, unlike choose, leaves the started FileDownloader for the test to run,
        // here on a worker thread.
        pick(activity, 3, R.string.audio_context_menu_download);
        Intent request = nextStart(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // Waits until the cache has seen the download start, so that the cancel finds it
        // DOWNLOADING.
        await(() -> host.cache.getItem(TONE_URL).state == CacheItem.CacheState.DOWNLOADING);
        pick(activity, 3, R.string.audio_context_menu_cancel_download);
        // The cancel that the screen started is handed to the live downloader, as the system
        // would.
        downloader.onStartCommand(nextStart(FileDownloader.class), 0, 2);
        hold.countDown();
        worker.join(10000);
        // Runs what is left after the cancel, so the cache records CANCELLED.
        host.runServices();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getItem(TONE_URL).state);
        assertFalse(host.cache.isCached(TONE_URL));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackWhenTheScreenOpens() throws Exception {
        open(1);
        assertEquals(AudioService.PlaybackState.Playing, host.player.getState());
        assertEquals("High tone", host.player.getCurrentItem().title);
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogItsScrollAndTheStatusText() throws Exception {
        ActivityController<T> controller = open(-1);
        tapRow(controller.get(), 0);
        pick(controller.get(), 1, R.string.audio_context_menu_track_info);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Measured and laid out at 300 × 20 so the dialog's content can scroll; the offset of 15
        // is what the rotated screen has to bring back.
        ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 300, 20);
        scroll.scrollTo(0, 15);

        // After recreate, the dialog shows again for the new activity. Its scroll offset comes
        // back in trackInfoScrollY, and the status text keeps the playing track, Low tone, while
        // the dialog describes row 1.
        controller.recreate();
        host.runServices();
        T rotated = controller.get();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing() && info.getOwnerActivity() == rotated);
        assertEquals("High tone", text(info, R.id.title_text));
        assertEquals(15, screen.getDeclaredField("trackInfoScrollY").getInt(rotated));
        assertEquals("Low tone", text(rotated, R.id.track_title));
    }

    /** A track's share text: its title, tags in brackets as the screen orders them, a remote url. */
    @Test
    public void sharedTrackTextsFollowTheirFormats() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = screen.getName();
        expander.name = folder;
        // Six tracks: three assets whose tags thin out, two file tracks at TONE_URL with and
        // without a title, and one with neither a file nor a title.
        String[] files = {"a.ogg", "b.ogg", "c.ogg", TONE_URL, TONE_URL, ""};
        String[] titles = {"Song", "Song", "Song", "Song", "", ""};
        String[] types = {"asset", "asset", "asset", "file", "file", "file"};
        Playlist saved = expander.addTracks(files, titles, new String[6], types).build();
        // Each row drops one more leading tag: first the artist, then the album too, leaving only
        // the year.
        String[][] tags = {{"Band", "LP", "1999"}, {null, "LP", "1999"}, {null, null, "1999"}};
        for (int i = 0; i < tags.length; i++) {
            saved.getItem(i).artist = tags[i][0];
            saved.getItem(i).album = tags[i][1];
            saved.getItem(i).year = tags[i][2];
        }
        // Saved to this screen's file, so open() loads these six rows instead of the bundled list.
        new Playlist.PlaylistLoader(saved).save(host.app, file);
        T activity = open(-1).get();
        // The subclass gives the tagged formats. A titled URL track shares its title and URL, an
        // untitled one its URL alone, and an empty track the app's name.
        String[] shared = {taggedShares[0], taggedShares[1], taggedShares[2], "Song " + TONE_URL, TONE_URL, "Mivorio"};
        for (int i = 0; i < shared.length; i++) {
            choose(activity, i, R.string.audio_context_menu_share);
            assertEquals("Listening to " + shared[i], sharedText(activity));
        }
    }
}
