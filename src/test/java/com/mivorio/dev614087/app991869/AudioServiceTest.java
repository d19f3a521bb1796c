/*
 * Drives AudioService and SoundboardService under Robolectric with the intents the screens send:
 * each command goes to onStartCommand, and the main looper is then idled so posted work and local
 * broadcasts run. Every shadow media player reports a 1000 ms duration and prepares at once, so
 * advancing the looper clock by whole seconds finishes tracks one by one. A local receiver records
 * every service broadcast in arrival order. The assertions read state names, now-playing texts,
 * positions and errors back out of those recorded intents, and check the shadow players and the
 * foreground notification.
 */
package com.mivorio.dev614087.app991869;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** AudioService and SoundboardService, bound and started as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix for every action, extra and broadcast name used here, e.g. P +
     * "broadcast.ERROR".
     */
    private static final String P = "com.mivorio.dev614087.app991869.";
    private static final String FOLDER = "Audio549379/playlist_991869_614087_549379";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order, so the helpers below read sequences and the last
     * value from it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Shadows in creation order, so players.get(0) is the first MediaPlayer the service built in a
     * test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void listen() {
        // The host's player: every source lasts a second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Without this listener the test could not reach the shadows of players the service
        // creates internally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The screens' AudioServiceReceiver filter.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager posts its deliveries to the main looper, so received only fills
        // after idle() runs.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Binds with START as the screens do and takes the service from the binder. */
    @SuppressWarnings("unchecked")
    private <T extends AudioService> T bind(Class<T> type) {
        // An explicit intent with action START names the service class; the resolveService check
        // fails the test if the manifest does not declare that service.
        Intent start = new Intent(P + "audio.action.START", null, app, type);
        assertNotNull(app.getPackageManager().resolveService(start, 0));
        T service = Robolectric.buildService(type, start).create().get();
        // The service is read back through the binder's service field rather than used directly,
        // which mirrors how a bound screen reaches it; the cast to T is unchecked.
        return (T) ((ServiceBinder) service.onBind(start)).service.get();
    }

    private void send(AudioService service, Intent intent) {
        // Calls onStartCommand directly with flags 0 and start id 1, then idles with no time
        // passing so posted tasks and broadcasts due now are run.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void send(AudioService service, String action) {
        send(service, new Intent(action, null, app, service.getClass()));
    }

    /** A PLAY as the screens send it, with the service's own action. */
    private void play(AudioService service, int index) {
        // getPlayAction() lets each service class use its own PLAY action; the extras give track
        // index and player type 0.
        send(service, new Intent(service.getPlayAction(), null, app, service.getClass())
                .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then;
        // idle(0) runs only what is already due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Playlist playlist(String type, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, type);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + "Audio549379", "Tones");
        expander.name = FOLDER;
        // The same array is passed as URLs, titles and descriptions, so each track's title equals
        // its file name, e.g. "low_tone.ogg".
        return expander.addTracks(files, files, files, types).build();
    }

    private static Playlist tones() {
        return playlist("asset", "low_tone.ogg", "high_tone.ogg");
    }

    /**
     * Collects one extra from every recorded broadcast with the given action, in order;
     * String.valueOf turns int extras into text such as "500", and a missing extra into "null".
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "broadcast." + action)) {
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    private List<String> states() {
        return extras("STATE_CHANGED", "STATE");
    }

    private String last(List<String> values) {
        // Throws IndexOutOfBoundsException on an empty list, which fails the test when an expected
        // broadcast never came.
        return values.get(values.size() - 1);
    }

    private String notificationTitle(AudioService service) {
        // "android.title" is the notification's title extra key.
        return shadowOf(service).getLastForegroundNotification().extras.getString("android.title");
    }

    @Test
    public void playsMovesPausesResumesSeeksAndStops() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(tones());
        service.startIndex = 0;
        // The list and start index are set and prepare(false) is called before the first PLAY.
        service.prepare(false);

        play(service, 0);
        // PLAY on a prepared service broadcasts exactly Preparing then Playing.
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals("low_tone.ogg", last(extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT")));
        assertEquals(State.STARTED, players.get(0).getState());
        assertEquals("low_tone.ogg (playing)", notificationTitle(service));

        // NEXT moves the current index from 0 to 1; PREV then returns to 0.
        send(service, service.getNextAction());
        assertEquals("high_tone.ogg", service.getCurrentItem().url);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send(service, service.getPrevAction());
        assertEquals("low_tone.ogg", service.getTrackTitle());

        // Cleared so that states() below holds only the pause and the resume.
        received.clear();
        send(service, service.getPauseAction());
        assertEquals(State.PAUSED, players.get(0).getState());
        // PLAY for the current index of a paused track resumes it: the states go Paused then
        // Playing with no Preparing, and the first player is started again.
        play(service, service.getPlaylist().getCurrentIndex());
        assertEquals(asList("Paused", "Playing"), states());
        assertEquals(State.STARTED, players.get(0).getState());

        service.seekTo(500);
        // The POSITION_CHANGED broadcast is only delivered once the looper runs.
        idle(0);
        assertEquals("500", last(extras("POSITION_CHANGED", "SEEK_POSITION")));
        assertEquals(500, service.getPosition());
        // 1000 is the duration every shadow source reports.
        assertEquals(1000, service.getDuration());

        send(service, service.getStopAction());
        assertEquals("Stopped", last(states()));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playbackState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist("file", "http://localhost/1.ogg", "http://localhost/2.ogg", "http://localhost/3.ogg"));

        play(service, 0);
        // With 1000 ms tracks, 5000 ms plays all three tracks in order, after which the list ends
        // with repeat off and the service stops.
        idle(5000);
        assertEquals(asList("http://localhost/1.ogg", "http://localhost/2.ogg", "http://localhost/3.ogg"),
                extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Stopped", last(states()));

        received.clear();
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(service, 1);
        // With ONE_TRACK, track 2 starts at 0 ms and restarts at 1000 and 2000 ms, giving three
        // identical now-playing texts within 2500 ms.
        idle(2500);
        assertEquals(asList("http://localhost/2.ogg", "http://localhost/2.ogg", "http://localhost/2.ogg"),
                extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        send(service, service.getStopAction());

        received.clear();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(service, 2);
        // With ALL_TRACKS, the last track ends at 1000 ms and the list wraps to the first, giving
        // two texts within 1500 ms.
        idle(1500);
        assertEquals(asList("http://localhost/3.ogg", "http://localhost/1.ogg"),
                extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        send(service, service.getStopAction());

        received.clear();
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Shuffle is set on the playlist itself; over 5000 ms each of the three tracks is played
        // exactly once, checked by the list and set sizes both being 3, and then playback stops.
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        play(service, 1);
        idle(5000);
        List<String> played = extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
        assertEquals(3, played.size());
        assertEquals(3, new HashSet<>(played).size());
        assertEquals("Stopped", last(states()));
    }

    @Test
    public void aSourceThatFailsIsReportedAndSkipped() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist("asset", "missing.ogg", "high_tone.ogg"));
        play(service, 0);
        // A missing asset produces one ERROR broadcast naming the file, and playback moves on to
        // the next track.
        assertEquals(asList("Unable to play missing.ogg"), extras("ERROR", "ERROR_MESSAGE"));
        assertEquals("high_tone.ogg", service.getTrackTitle());
        assertEquals("Playing", last(states()));

        // A list where nothing plays ends stopped.
        received.clear();
        service.setPlaylist(playlist("asset", "missing.ogg", "gone.ogg"));
        play(service, 0);
        // Each failing source is reported once, two errors for two tracks, and the service ends
        // Stopped.
        assertEquals(2, extras("ERROR", "ERROR_MESSAGE").size());
        assertEquals("Stopped", last(states()));
    }

    @Test
    public void losingFocusOrUnpluggingPauses() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(tones());
        play(service, 0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the last focus request, which the service made when it started
        // playing.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // A transient loss pauses playback and a later gain resumes it; each change needs an idle
        // before its broadcast arrives.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(0);
        assertEquals("Paused", last(states()));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertEquals("Playing", last(states()));

        // A global broadcast, not a local one, reaches the service's noisy-audio receiver and
        // pauses both the service and the first player.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals("Paused", last(states()));
        assertEquals(State.PAUSED, players.get(0).getState());
    }

    @Test
    public void playForAListItLacksLoadsItThenPlays() throws Exception {
        Playlist saved = tones();
        new Playlist.PlaylistLoader(saved).save(app, "Audio549379_playlist.json");
        AudioService service = bind(AudioService.class);

        // The PLAY below names a playlist id the service lacks and carries a PendingIntent for the
        // manager's LOAD of the saved file.
        PendingIntent load = PendingIntent.getService(app, 1,
                Audio549379_PlaylistManager.createLoadIntent(app, "Audio549379_playlist.json"), 0);
        send(service, new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio549379_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "High tone")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load));
        // Before the list arrives, the service shows the TITLE extra as the now-playing text.
        assertEquals(asList("High tone"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));

        // The service fired the PendingIntent; the started LOAD intent is run on a built manager,
        // and once broadcasts are delivered the service holds the loaded list and plays index 1
        // from it.
        Intent loadIntent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio549379_PlaylistManager.class, loadIntent).create().handleIntent();
        idle(0);
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("high_tone.ogg", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardActionsDoWhatItsCodeSays() {
        SoundboardService service = bind(SoundboardService.class);
        service.setPlaylist(tones());
        String action = P + "soundboard.action.";

        play(service, 0);
        assertEquals("Playing", last(states()));
        // SoundboardService reports player type 2 in its state broadcasts even though PLAY carried
        // 0.
        assertEquals("2", last(extras("STATE_CHANGED", "PLAYER_TYPE")));
        assertEquals("low_tone.ogg (playing)", notificationTitle(service));
        idle(300);
        // Position follows the looper clock: 300 ms idled gives position 300.
        assertEquals(300, service.getPosition());
        // PLAY again restarts the playing sound.
        play(service, 0);
        // A second PLAY for the same index restarts the sound at 0 instead of toggling it.
        assertEquals(0, service.getPosition());

        send(service, action + "PAUSE");
        assertEquals("Paused", last(states()));
        // The conditional actions only act in the state they name: PLAY_IF_PAUSED resumes a paused
        // sound, and PAUSE_IF_PLAYING pauses a playing one.
        send(service, action + "PLAY_IF_PAUSED");
        assertEquals("Playing", last(states()));
        send(service, action + "PAUSE_IF_PLAYING");
        assertEquals("Paused", last(states()));
        send(service, action + "SKIP");
        assertEquals("high_tone.ogg", service.getTrackTitle());
        send(service, action + "REWIND");
        assertEquals("low_tone.ogg", service.getTrackTitle());
        // URL plays the intent's data URI as the current item.
        send(service, new Intent(action + "URL", Uri.parse("http://localhost/url.ogg"), app, SoundboardService.class));
        assertEquals("http://localhost/url.ogg", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        send(service, action + "STOP");
        assertEquals("Stopped", last(states()));
    }
}
