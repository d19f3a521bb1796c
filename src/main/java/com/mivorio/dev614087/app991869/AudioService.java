/*
 * A started and bound service that plays one track at a time through a single MediaPlayer. Intents
 * arrive in onStartCommand and go to the play, pause, skip, stop, rewind and URL handlers. Each
 * new track passes through prepareTrack, and onPrepared, onCompletion and onError decide the next
 * step. Playback state is copied onto the playlist and broadcast together with the current title.
 * Audio focus is requested on start and given back on stop or pause. A PLAY for an unknown list
 * waits until onPlaylistLoaded hands the list over on the main thread.
 */
package com.mivorio.dev614087.app991869;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service the audio screens bind and start. A MediaPlayer plays the items of the
 * playlist handed to it, in order, following the list's shuffle and repeat modes, and every change
 * is broadcast locally for the screens' receivers.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareTrack until onPrepared; hasTrack counts only Playing and Paused.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { FOCUSED, NO_FOCUS }

    /** The running instance, for the managers' static hooks. */
    private static AudioService running;

    FocusListener focusListener;
    /**
     * FOCUSED only after a granted request.
     */
    FocusState focusState = FocusState.NO_FOCUS;
    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerCommands playerCommands;

    /** Start offset (ms) for the next prepared track. */
    public int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String trackTitle = "";
    private AudioFocusRequest focusRequest;
    // Set when a focus loss paused the track, so that regaining focus resumes it.
    private boolean pausedByFocus;
    // Sources that failed in a row; as many as the list has tracks stops the player.
    private int failures;
    // A PLAY for a list the service lacks waits for its manager to load it.
    private boolean autoStart;
    /**
     * Kept with pendingIndex while autoStart is set; onPlaylistLoaded compares it to the loaded
     * list's id.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** Headphones unplugged: pause, as the PAUSE action does. */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate and unregistered in onDestroy, so it fires only while the
            // service exists.
            pause(true);
        }
    };

    /** Asks AudioManager for focus; a loss pauses, and regaining it resumes what the loss paused. */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Fetched when the listener is built in onCreate.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestAudioFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestAudioFocus(int durationHint) {
            // Used below API 26; the listener itself is passed, and abandonAudioFocus(this) later
            // names the same one.
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // A gain does not set focusState; resume's requestFocus asks again, because the loss
            // left the state at NO_FOCUS.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (pausedByFocus && playbackState == PlaybackState.Paused) {
                    resume();
                }
                pausedByFocus = false;
            } else if (focusChange < 0) {
                // Every negative change is a loss, transient and duck losses included, and all of
                // them pause.
                focusState = FocusState.NO_FOCUS;
                if (playbackState == PlaybackState.Playing) {
                    // Focus is kept rather than abandoned; pausedByFocus is set only when this
                    // loss stopped a playing track, so a gain never starts a track the user
                    // paused.
                    pause(false);
                    pausedByFocus = true;
                }
            }
        }
    }

    /** Commands on the loaded track. */
    static class PlayerCommands {
        enum CommandType { SEEK_TO }

        private final AudioService service;

        PlayerCommands(AudioService service) {
            this.service = service;
        }

        boolean isCommandSupported(CommandType type) {
            // The type is not checked: SEEK_TO, the only command, is allowed whenever a track is
            // loaded.
            return service.hasTrack();
        }

        void seekTo(int ms) {
            service.seekTo(ms);
        }
    }

    /** A manager loaded a saved playlist (called on its worker thread). */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main looper, so the checks and playback run on the thread that runs
        // onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only a PLAY still waiting for this list takes it; prepare(false) ends the wait.
                if (running != null && running.autoStart && running.pendingPlaylistId.equals(playlist.id)) {
                    running.autoStart = false;
                    running.setPlaylist(playlist);
                    // Example: PLAY with TRACK_INDEX 2 for a list not yet loaded stores 2; once
                    // the list arrives, track 2 is prepared.
                    running.playIndex(running.pendingIndex);
                }
            }
        });
    }

    /** A manager expanded a playlist; it hands over the expanded list. */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    int getServiceType() {
        // 0 puts the playing notification at id 1, apart from AudioCacheSaver's 2 and
        // AudioCacheUpdater's 3.
        return 0;
    }

    int getAudioType() {
        // Sent as PLAYER_TYPE with every state broadcast.
        return 0;
    }

    public String getPlayAction() {
        return "com.mivorio.dev614087.app991869.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev614087.app991869.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev614087.app991869.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev614087.app991869.audio.action.SKIP";
    }

    public String getPrevAction() {
        return "com.mivorio.dev614087.app991869.audio.action.REWIND";
    }

    // Hooks for subclasses, called at those moments.
    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackReset() {
    }

    protected void onMediaEvent(String eventAction, long position) {
    }

    protected void onTrackUrl(String url) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        focusListener = new FocusListener();
        playerCommands = new PlayerCommands(this);
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checked first, so a newer instance already published is not cleared.
        if (running == this) {
            running = null;
        }
        unregisterReceiver(noisyReceiver);
        // Focus is given back and the player released here even when stopPlayback never ran.
        abandonFocus();
        if (player != null) {
            player.release();
        }
    }

    /** START only binds; the other actions come through startService. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Called for every action, known or not, with a position of -1 when no track is
            // loaded.
            onMediaEvent(action, getPosition());
            if ("com.mivorio.dev614087.app991869.audio.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev614087.app991869.audio.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev614087.app991869.audio.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev614087.app991869.audio.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev614087.app991869.audio.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev614087.app991869.audio.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev614087.app991869.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev614087.app991869.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system does not recreate the service after killing it, and a null intent is ignored.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for every bind.
        return new ServiceBinder<>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a list that PLAY waits for starts once its manager has loaded it. */
    public void prepare(boolean autoStart) {
        // prepare(false) after a PLAY cancels the wait, because onPlaylistLoaded checks this flag
        // first.
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** A prepared track is loaded, playing or paused. */
    public boolean hasTrack() {
        return isPlaying() || isPaused();
    }

    /** Playing from a url rather than from the app's assets. */
    public boolean isStreaming() {
        // LIVE and FILE items both count, as does an item from the URL action.
        return currentItem != null && !currentItem.isAsset();
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Length of the loaded track in ms, -1 when none is loaded. */
    public int getDuration() {
        // Guarded by hasTrack, because a MediaPlayer that is idle or still preparing cannot report
        // its duration or position.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            // Ignored when no track is loaded; otherwise the new position is also broadcast in ms.
            player.seekTo(ms);
            broadcast(new Intent("com.mivorio.dev614087.app991869.broadcast.POSITION_CHANGED")
                    .putExtra("com.mivorio.dev614087.app991869.extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the change is dropped, and getRepeatMode keeps answering OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * PLAY: the track at TRACK_INDEX of the list handed over (-1: its current track, or the first).
     * For a PLAYLIST_ID the service does not hold, TITLE is shown and PLAYLIST_LOAD_INTENT asks the
     * list's manager to load it; onPlaylistLoaded then plays the index.
     */
    void play(Intent intent) {
        int index = intent.getIntExtra("com.mivorio.dev614087.app991869.extra.TRACK_INDEX", -1);
        String id = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.PLAYLIST_ID");
        // A null id, or the id of the list already held, plays from the held list at once.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            autoStart = true;
            pendingPlaylistId = id;
            pendingIndex = index;
            // The title is shown while the list loads, before any track is prepared.
            setTrackTitle(intent.getStringExtra("com.mivorio.dev614087.app991869.extra.TITLE"));
            try {
                ((PendingIntent) intent.getParcelableExtra("com.mivorio.dev614087.app991869.extra.PLAYLIST_LOAD_INTENT")).send();
            } catch (PendingIntent.CanceledException e) {
                // The exception text goes out as the error message.
                sendError(e.toString());
            }
        } else {
            playIndex(index);
        }
    }

    /** The loaded track keeps playing, or resumes when paused; another track is prepared. */
    private void playIndex(int index) {
        if (playlist == null) {
            // With no list held, a PLAY without an id does nothing.
            return;
        }
        if (index == -1) {
            // Example: a current index of -1, as for a list never played, gives track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // Asking again for the same track while it is Preparing or Playing does nothing; only a
        // Paused track resumes.
        if (AudioItem.areSame(item, currentItem) && playbackState != PlaybackState.Stopped) {
            if (isPaused()) {
                resume();
            }
        } else if (item != null) {
            playlist.setCurrentIndex(index);
            // A new shuffle round starts at the chosen track, so each track plays once.
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            prepareTrack(item);
        }
    }

    /** Pauses a playing track; abandonFocus false keeps focus, so that a focus loss can resume on gain. */
    void pause(boolean abandonFocus) {
        if (isPlaying()) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            // stopForeground(false) lets the service leave the foreground but keeps its
            // notification.
            stopForeground(false);
            if (abandonFocus) {
                abandonFocus();
            }
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // The intent is not read; only a paused track resumes.
        if (isPaused()) {
            resume();
        }
    }

    private void resume() {
        // State and notification change before focus is requested, and start runs whether or not
        // focus is granted.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(trackTitle + " (" + getString(R.string.audio_notification_playing) + ")");
        requestFocus();
        player.start();
        onPlaybackResumed();
    }

    /** SKIP: the next track in play order. */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            // Moves only when advance returns true; otherwise the current track carries on.
            prepareTrack(playlist.getItem());
        }
    }

    /** REWIND: the previous track in play order. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            prepareTrack(playlist.getItem());
        }
    }

    /** URL: plays the intent's data uri on its own, outside the playlist. */
    void playUrl(Intent intent) {
        // The new item's source stays FILE, so prepareTrack opens the url directly.
        AudioItem item = new AudioItem();
        item.url = intent.getDataString();
        item.title = item.url;
        // Trace: the list's current item differs from this one, so when it ends playNext stops,
        // unless the list repeats ONE_TRACK.
        prepareTrack(item);
    }

    void stopPlayback() {
        if (player != null) {
            // reset rather than release, so the next prepareTrack reuses the same player.
            player.reset();
        }
        failures = 0;
        setPlaybackState(PlaybackState.Stopped);
        abandonFocus();
        stopForeground(true);
        // stopSelf ends the started state; bound screens keep the service alive until they unbind.
        stopSelf();
        onPlaybackStopped();
    }

    /** Opens the item in the player; onPrepared starts it. A source that cannot be opened is skipped. */
    private void prepareTrack(AudioItem item) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // reset returns the player to its idle state, where a new data source can be set.
            player.reset();
            onPlaybackReset();
        }
        currentItem = item;
        setTrackTitle(item.title);
        setPlaybackState(PlaybackState.Preparing);
        // Listeners hear of the new track before its source is opened.
        broadcast(new Intent("com.mivorio.dev614087.app991869.broadcast.TRACK_CHANGED"));
        onTrackUrl(item.url);
        try {
            if (item.isAsset()) {
                // Assets resolve against the playlist's folder; for example, folder "tracks" and
                // url "a.mp3" open "tracks/a.mp3", so asset items need a playlist.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // Handled like a player error, so it counts toward failures and moves on to the next
            // track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is set before start, so the notification and broadcast come before the sound.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** Starts the prepared track, at startIndex when set, holding audio focus. */
    void startPlayer() {
        // A track that prepared ends the run of failures, so failures counts only consecutive bad
        // sources.
        failures = 0;
        if (startIndex > 0) {
            player.seekTo(startIndex);
        }
        // Used once: for example, startIndex 30000 starts this track at 30 s and the next one at
        // 0.
        startIndex = 0;
        requestFocus();
        player.start();
    }

    /** ONE_TRACK plays the track again; otherwise the next one in play order, or stop at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // Prepared again from scratch rather than sought back to 0.
            prepareTrack(currentItem);
        } else {
            playNext();
        }
    }

    /** Reports the failed source and moves on, so one bad source does not stall the list. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        sendError(getString(R.string.unable_to_play, trackTitle));
        // Example: with three tracks, the first two failures in a row move on and the third stops
        // playback; with no playlist, the first failure stops it.
        if (++failures < (playlist != null ? playlist.size() : 1)) {
            playNext();
        } else {
            stopPlayback();
        }
        // true marks the error as handled, so MediaPlayer does not go on to call onCompletion.
        return true;
    }

    /** The list's next track when the finished one is its current track; else stop. */
    private void playNext() {
        // Advances only when the track that ended is still the list's current item; a URL track,
        // or a list that has moved elsewhere, stops instead.
        if (playlist != null && AudioItem.areSame(currentItem, playlist.getItem())
                && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            prepareTrack(playlist.getItem());
        } else {
            stopPlayback();
        }
    }

    /** Also marks the list's rows, and tells the screens. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        broadcast(new Intent("com.mivorio.dev614087.app991869.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev614087.app991869.extra.STATE", state.name())
                .putExtra("com.mivorio.dev614087.app991869.extra.PLAYER_TYPE", getAudioType()));
    }

    private void setTrackTitle(String text) {
        // Null becomes "", so getTrackTitle and the broadcast never carry null.
        trackTitle = text != null ? text : "";
        broadcast(new Intent("com.mivorio.dev614087.app991869.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.mivorio.dev614087.app991869.extra.NOW_PLAYING_TEXT", trackTitle));
    }

    private void sendError(String message) {
        broadcast(new Intent("com.mivorio.dev614087.app991869.broadcast.ERROR")
                .putExtra("com.mivorio.dev614087.app991869.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every intent gets CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The playing notification, which keeps the service in the foreground. */
    void updateNotification(String text) {
        // NotificationChannel exists from API 26; older versions post without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel AudioCacheService posts on; creating it again changes nothing.
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // One notification per kind of player service.
        startForeground(1 + getServiceType(), new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true)
                .build());
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Built once, so that abandoning focus passes the request that asked for it. */
    AudioFocusRequest buildAudioFocusRequest() {
        // Only the API 26 path calls this, so the request is built lazily there.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    // AudioFocusRequest exists from API 26; older versions use the stream-type form.
    void requestFocus() {
        // Skipped when already FOCUSED; a refused request leaves the state unchanged.
        if (focusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestAudioFocus(buildAudioFocusRequest())
                : focusListener.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonFocus() {
        // Only a FOCUSED state is given back; if the call is not granted, the state stays FOCUSED.
        if (focusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonAudioFocus(buildAudioFocusRequest())
                : focusListener.abandonAudioFocus())) {
            focusState = FocusState.NO_FOCUS;
        }
    }
}
