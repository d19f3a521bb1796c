/*
 * Plays this screen's tracks through PlaylistActivity and keeps its own info state: six text
 * fields that make up dialog 2's message, the trackInfoLoaded flag, and the last error that
 * getLastError returns. The playlist hooks delegate to static methods of
 * Audio549368_PlaylistManager. The factory hooks build per-item callbacks around this activity.
 * showTrackInfo turns a station load result into the message: it posts work to the handler, and
 * that work closes dialog 3, ends the lookup, fills the fields, rebuilds the text and shows dialog
 * 2.
 */
package com.mivorio.dev614087.app991869;

/**
 * Lists its tracks, plays a tapped one and shows a track's info, its tags or its station's data, as a message.
 */
public class Audio549368 extends PlaylistActivity {
    /**
     * Because the field is volatile, a write from one thread is visible to getLastError on
     * another.
     */
    volatile String errorMessage;
    String itemName, artist, album, year, station, imageUrl;
    boolean trackInfoLoaded;

    public Audio549368() {
        super(R.string.Audio549368_activity_title, R.array.Audio549368_track_files, R.array.Audio549368_track_titles,
                R.array.Audio549368_track_descriptions, R.array.Audio549368_track_types, R.layout.audio_list_row_audio549368,
                Audio549368_PlaylistManager.class, Audio549368_PlaylistManager.getActionPrefix());
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio549368_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio549368_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio549368_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Loader.ItemCallback newSourceCallback(AudioItem item) {
        return new TrackResultListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable newNoLookup(AudioItem item) {
        return new DefaultTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newFailure() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastError() {
        return errorMessage;
    }

    /** Shows the track's info with the station's data, once dialog 3 has closed. */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // The work is posted, not run inline, so the fields and dialogs change only when the
        // handler runs it, after anything already queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                endLookup();
                itemName = getTrackTitle(item, result);
                // A station result fills no artist, album or year here, so they are emptied rather
                // than left over from an earlier track.
                artist = "";
                album = "";
                year = "";
                station = getStationText(result);
                imageUrl = item.imageUrl;
                // The message is rebuilt only after every field is set. trackInfoLoaded is then
                // raised before showDialog(2) asks for the dialog.
                updateInfoText();
                trackInfoLoaded = true;
                showDialog(2);
            }
        });
    }

    /** Ends the lookup. */
    void endLookup() {
        pendingItem = null;
        pendingTask = null;
    }

    /** Dialog 2's message: the fields that are not empty, one a line. */
    void updateInfoText() {
        trackInfoText = joinLines(itemName, artist, album, year, station, imageUrl);
    }
}
