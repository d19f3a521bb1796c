/*
 * Binds the ShareDialogActivity flow to this screen. The constructor passes its title, track
 * arrays, row layout and playlist manager to the superclass. The playlist hooks delegate to static
 * methods of Audio549352_PlaylistManager, so the current playlist is not held by this instance.
 * The four factory hooks each build a fresh Audio549352 callback class around this activity and,
 * where given, the tapped item, so results for different items never share one callback object.
 */
package com.mivorio.dev614087.app991869;

/**
 * Lists its tracks, plays a tapped one and shows a track's info, its tags or its station's data, as a message.
 */
public class Audio549352 extends ShareDialogActivity {

    public Audio549352() {
        super(R.string.Audio549352_activity_title, R.array.Audio549352_track_files, R.array.Audio549352_track_titles,
                R.array.Audio549352_track_descriptions, R.array.Audio549352_track_types, R.layout.audio_list_row_audio549352,
                Audio549352_PlaylistManager.class, Audio549352_PlaylistManager.getActionPrefix());
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio549352_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio549352_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio549352_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Loader.ItemCallback newSourceCallback(AudioItem item) {
        return new Audio549352SourceListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio549352TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoLookup(AudioItem item) {
        return new Audio549352DefaultTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audio549352ToastRunnable(this);
    }
}
