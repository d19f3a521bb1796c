/*
 * Plays this screen's tracks through PlaylistActivity and keeps its own info state: six text
 * fields that make up dialog 2's message, the trackInfoShown flag, and the resolve error that
 * getLastError returns. The playlist hooks delegate to static methods of
 * Audio549561_PlaylistManager, and the factory hooks build per-item callbacks around this
 * activity. showTrackInfo turns a station load result into that message. It posts work to the
 * handler, and that work closes dialog 3, ends the lookup, fills the fields, rebuilds the text and
 * shows dialog 2.
 */
package com.mivorio.dev614087.app991869;

/**
 * Lists its tracks, plays a tapped one and shows a track's info, its tags or its station's data, as a message.
 */
public class Audio549561 extends PlaylistActivity {
    /**
     * Because the field is volatile, a write from one thread is visible to getLastError on
     * another.
     */
    volatile String resolveError;
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoStation, infoDescription;
    boolean trackInfoShown;

    public Audio549561() {
        super(R.string.Audio549561_activity_title, R.array.Audio549561_track_files, R.array.Audio549561_track_titles,
                R.array.Audio549561_track_descriptions, R.array.Audio549561_track_types, R.layout.audio_list_row_audio549561,
                Audio549561_PlaylistManager.class, Audio549561_PlaylistManager.getActionPrefix());
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio549561_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio549561_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio549561_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Loader.ItemCallback newSourceCallback(AudioItem item) {
        return new Audio549561SourceListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio549561TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoLookup(AudioItem item) {
        return new Audio549561Refresher(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audio549561ToastRunnable(this);
    }

    @Override
    String getLastError() {
        return resolveError;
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
                infoTitle = getTrackTitle(item, result);
                // A station result fills no artist, album or genre here, so they are emptied
                // rather than left over from an earlier track.
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                infoStation = getStationText(result);
                infoDescription = item.description;
                // The message is rebuilt only after every field is set. trackInfoShown is then
                // raised before showDialog(2) asks for the dialog.
                updateInfoText();
                trackInfoShown = true;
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
        trackInfoText = joinLines(infoTitle, infoArtist, infoAlbum, infoGenre, infoStation, infoDescription);
    }
}
