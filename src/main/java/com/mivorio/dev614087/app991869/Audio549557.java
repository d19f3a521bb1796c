/*
 * Binds the TrackInfoActivity flow to this screen. The constructor passes its title, track arrays,
 * row layout and playlist manager upward, and the playlist hooks delegate to static methods of
 * Audio549557_PlaylistManager. The four factory hooks build the Audio549557 callback classes
 * around this activity. Those callbacks raise showingTrackInfo just before they show dialog 2.
 */
package com.mivorio.dev614087.app991869;

/**
 * Lists its tracks, plays a tapped one and shows a track's info, its tags or its station's data, field by field.
 */
public class Audio549557 extends TrackInfoActivity {
    boolean showingTrackInfo;

    public Audio549557() {
        super(R.string.Audio549557_activity_title, R.array.Audio549557_track_files, R.array.Audio549557_track_titles,
                R.array.Audio549557_track_descriptions, R.array.Audio549557_track_types, R.layout.audio_list_row_audio549557,
                Audio549557_PlaylistManager.class, Audio549557_PlaylistManager.getActionPrefix());
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio549557_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio549557_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio549557_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Loader.ItemCallback newSourceCallback(AudioItem item) {
        // Each factory call builds a fresh callback bound to the given item, so results for
        // different items never share one object.
        return new Audio549557SourceListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio549557TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoLookup(AudioItem item) {
        return new Audio549557DefaultTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audio549557ToastRunnable(this);
    }
}
