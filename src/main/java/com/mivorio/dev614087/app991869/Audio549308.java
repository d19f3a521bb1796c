/*
 * Binds the ShareDialogActivity flow to this screen. The constructor passes its title, track
 * arrays, row layout and playlist manager to the superclass. The playlist hooks delegate to static
 * methods of Audio549308_PlaylistManager, so the current playlist is not held by this instance.
 * The four factory hooks each build a fresh Audio549308 callback class around this activity and,
 * where given, the tapped item, so results for different items never share one callback object.
 */
package com.mivorio.dev614087.app991869;

/**
 * Lists its tracks, plays a tapped one and shows a track's info, its tags or its station's data, as a message.
 */
public class Audio549308 extends ShareDialogActivity {

    public Audio549308() {
        super(R.string.Audio549308_activity_title, R.array.Audio549308_track_files, R.array.Audio549308_track_titles,
                R.array.Audio549308_track_descriptions, R.array.Audio549308_track_types, R.layout.audio_list_row_audio549308,
                Audio549308_PlaylistManager.class, Audio549308_PlaylistManager.getActionPrefix());
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio549308_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio549308_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio549308_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Loader.ItemCallback newSourceCallback(AudioItem item) {
        return new Audio549308SourceListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio549308TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoLookup(AudioItem item) {
        return new Audio549308DefaultTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audio549308ToastRunnable(this);
    }
}
