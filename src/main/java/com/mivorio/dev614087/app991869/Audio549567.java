/*
 * A track list screen built on TrackInfoActivity: the constructor hands the superclass this
 * screen's title, track arrays and row layout. The overrides send playlist state to
 * Audio549567_PlaylistManager's static methods instead of keeping it in the instance. The four
 * factory methods give the superclass a callback bound to this screen for each outcome of a track
 * lookup: source loaded, track info received, no lookup needed, or failure.
 */
package com.mivorio.dev614087.app991869;

/**
 * Lists its tracks, plays a tapped one and shows a track's info, its tags or its station's data, field by field.
 */
public class Audio549567 extends TrackInfoActivity {
    /**
     * Set by the info callbacks just before dialog 2 is opened.
     */
    boolean showingTrackInfo;

    public Audio549567() {
        super(R.string.Audio549567_activity_title, R.array.Audio549567_track_files, R.array.Audio549567_track_titles,
                R.array.Audio549567_track_descriptions, R.array.Audio549567_track_types, R.layout.audio_list_row_audio549567,
                Audio549567_PlaylistManager.class, Audio549567_PlaylistManager.getActionPrefix());
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio549567_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio549567_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio549567_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Loader.ItemCallback newSourceCallback(AudioItem item) {
        return new Audio549567SourceListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio549567TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoLookup(AudioItem item) {
        return new Audio549567DefaultTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audio549567ToastRunnable(this);
    }
}
