/*
 * A track list screen built on TrackInfoActivity with this screen's own title, track arrays and
 * row layout. Playlist state lives behind Audio549574_PlaylistManager's static methods rather than
 * in the instance. The four factories hand the superclass callbacks bound to this screen for each
 * outcome: source loaded, track info received, no lookup needed, or lookup failed.
 */
package com.mivorio.dev614087.app991869;

/**
 * Lists its tracks, plays a tapped one and shows a track's info, its tags or its station's data, field by field.
 */
public class Audio549574 extends TrackInfoActivity {
    /**
     * Set by the info callbacks just before dialog 2 is opened.
     */
    boolean trackInfoShowing;

    public Audio549574() {
        super(R.string.Audio549574_activity_title, R.array.Audio549574_track_files, R.array.Audio549574_track_titles,
                R.array.Audio549574_track_descriptions, R.array.Audio549574_track_types, R.layout.audio_list_row_audio549574,
                Audio549574_PlaylistManager.class, Audio549574_PlaylistManager.getActionPrefix());
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio549574_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio549574_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio549574_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Loader.ItemCallback newSourceCallback(AudioItem item) {
        return new Audio549574SourceListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio549574TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoLookup(AudioItem item) {
        return new Audio549574DefaultTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audio549574ToastRunnable(this);
    }
}
