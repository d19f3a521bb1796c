/*
 * A track list screen on PlaylistActivity that shows a track's details as a single message: the
 * info fields are joined into trackInfoText and dialog 2 is opened. Playlist state goes through
 * Audio549573_PlaylistManager's static methods. The factories give the superclass listeners bound
 * to this screen for each lookup outcome.
 */
package com.mivorio.dev614087.app991869;

/**
 * Lists its tracks, plays a tapped one and shows a track's info, its tags or its station's data, as a message.
 */
public class Audio549573 extends PlaylistActivity {
    /**
     * Volatile, so a value written on another thread is seen by getLastError without locking.
     */
    volatile String sourceMessage;
    /**
     * Inputs to updateInfoText, in the order they appear in the message.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl;
    boolean trackInfoShown;

    public Audio549573() {
        super(R.string.Audio549573_activity_title, R.array.Audio549573_track_files, R.array.Audio549573_track_titles,
                R.array.Audio549573_track_descriptions, R.array.Audio549573_track_types, R.layout.audio_list_row_audio549573,
                Audio549573_PlaylistManager.class, Audio549573_PlaylistManager.getActionPrefix());
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio549573_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio549573_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio549573_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Loader.ItemCallback newSourceCallback(AudioItem item) {
        return new AudioSourceListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new AudioTrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoLookup(AudioItem item) {
        return new AudioItemRunnable(this, item);
    }

    @Override
    Runnable newFailure() {
        return new TrackInfoFailureRunnable(this);
    }

    @Override
    String getLastError() {
        return sourceMessage;
    }

    /** Shows the track's info with the station's data, once dialog 3 has closed. */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Posted to handler, so the dialog calls run on that handler's thread whichever thread
        // delivers the load result.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                pendingItem = null;
                pendingTask = null;
                infoTitle = getTrackTitle(item, result);
                // The tag fields are cleared so nothing remains from an earlier track; the station
                // text takes the comment line.
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                infoComment = getStationText(result);
                infoUrl = item.url;
                // trackInfoText is rebuilt before dialog 2 is requested, so it matches the fields
                // just set.
                updateInfoText();
                trackInfoShown = true;
                showDialog(2);
            }
        });
    }

    /** Dialog 2's message: the fields that are not empty, one a line. */
    void updateInfoText() {
        trackInfoText = joinLines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }
}
