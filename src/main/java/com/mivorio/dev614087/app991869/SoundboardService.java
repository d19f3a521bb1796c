/*
 * Soundboard variant of AudioService that supplies its action strings and type codes, routes start
 * intents by action, and manages audio focus. Focus is requested as
 * AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, through a cached AudioFocusRequest on Android O and later
 * and the legacy call before that. A receiver for ACTION_AUDIO_BECOMING_NOISY is registered in
 * onCreate and unregistered in onDestroy, and it pauses playback by feeding a pause intent into
 * onStartCommand. The playback lifecycle hooks have empty bodies.
 */
package com.mivorio.dev614087.app991869;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final int getServiceType() {
        return 1;
    }

    /**
     * The PLAY, PAUSE, STOP, SKIP and REWIND strings returned by these getters are the same
     * literals that onStartCommand compares against.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev614087.app991869.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev614087.app991869.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev614087.app991869.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev614087.app991869.soundboard.action.SKIP";
    }

    @Override
    public final String getPrevAction() {
        return "com.mivorio.dev614087.app991869.soundboard.action.REWIND";
    }

    @Override
    final int getAudioType() {
        return 2;
    }

    /**
     * These overrides have empty bodies, so the callbacks do nothing for this service.
     */
    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackResumed() {

    }

    @Override
    protected final void onPlaybackReset() {

    }

    @Override
    protected final void onMediaEvent(String eventAction, long position) {

    }

    @Override
    protected final void onTrackUrl(String url) {

    }

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires when audio output becomes noisy, for example when headphones are unplugged.
            if (intent.getAction().equals(
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent i = new Intent(getPauseAction(), null, context, AudioService.class);
                i.putExtra("com.mivorio.dev614087.app991869.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calls onStartCommand directly rather than starting the service, so the pause
                // runs at once on this service; the PAUSE branch calls pause(true) without passing
                // the intent on.
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered on the application context, so onDestroy must unregister on that same
        // context; any failure is swallowed.
        try {
            //noinspection ConstantConditions
            getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering a receiver that never registered throws IllegalArgumentException, which is
        // swallowed here.
        try {
            //noinspection ConstantConditions
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception ignored) {
        }
    }

    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {

        // Built once and cached, so abandonFocus passes the same request object that requestFocus
        // used.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return audioFocusRequest;
    }

    @Override
    final void requestFocus() {
        // AudioFocusRequest exists only from API 26 (O), so older devices use the legacy call with
        // the gain type. focusState becomes FOCUSED only when the request succeeds, and no request
        // is made while focus is already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestAudioFocus(buildAudioFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else {
            if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void play(Intent intent) {
        // If a sound is already playing and the player can seek, it is rewound to 0 before
        // super.play, so playing again restarts from the beginning.
        if (playbackState == PlaybackState.Playing && playerCommands != null && playerCommands.isCommandSupported(PlayerCommands.CommandType.SEEK_TO))
            playerCommands.seekTo(0);

        super.play(intent);
    }

    @Override
    final void abandonFocus() {
        // Mirrors requestFocus: abandons only while FOCUSED, and resets focusState to NO_FOCUS
        // only if the listener reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED && this.focusListener != null && focusListener.abandonAudioFocus(buildAudioFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        } else {
            if (focusState == FocusState.FOCUSED && this.focusListener != null && focusListener.abandonAudioFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any unmatched action fall through with no effect. URL,
        // PAUSE_IF_PLAYING and PLAY_IF_PAUSED are handled only here and have no getters.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app991869.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev614087.app991869.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev614087.app991869.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev614087.app991869.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev614087.app991869.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev614087.app991869.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev614087.app991869.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev614087.app991869.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * MediaPlayer preparation callback: the state is set to Playing before the notification shows
     * the track title with the localized playing label in parentheses, and then playback starts.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh ServiceBinder that wraps this service instance.
        return new ServiceBinder<>(this);
    }
}
