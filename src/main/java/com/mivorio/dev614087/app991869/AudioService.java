package com.mivorio.dev614087.app991869;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service the audio screens bind and start. For now only the playlist managers' hooks;
 * playback comes with the player.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** A manager loaded a saved playlist (called on its worker thread). */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A manager expanded a playlist; it hands over the list as it was before expanding. */
    static void onPlaylistExpanded(Playlist unexpanded) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
