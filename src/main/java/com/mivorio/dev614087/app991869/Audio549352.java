package com.mivorio.dev614087.app991869;

/**
 * Lists its tracks, plays a tapped one and shows a track's info, its tags or its station's data, as a message.
 */
public class Audio549352 extends PlaylistActivity {
    volatile String lastLoadError;
    String shareTitle, shareArtist, shareAlbum, shareGenre, shareComment, shareUrl;
    boolean shareOpen;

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
        return new Audio549352$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio549352$17(this, item);
    }

    @Override
    Runnable newNoLookup(AudioItem item) {
        return new Audio549352$18(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audio549352$19(this);
    }

    @Override
    String getLastError() {
        return lastLoadError;
    }

    /** Shows the track's info with the station's data, once dialog 3 has closed. */
    void handleLoadResult(final AudioItem item, final LoadResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                cancelInfoRequest();
                shareTitle = getTrackTitle(item, result);
                shareArtist = "";
                shareAlbum = "";
                shareGenre = "";
                shareComment = getStationText(result);
                shareUrl = item.url;
                updateShareText();
                shareOpen = true;
                showDialog(2);
            }
        });
    }

    /** Ends the lookup. */
    void cancelInfoRequest() {
        pendingItem = null;
        pendingTask = null;
    }

    /** Dialog 2's message: the fields that are not empty, one a line. */
    void updateShareText() {
        trackInfoText = joinLines(shareTitle, shareArtist, shareAlbum, shareGenre, shareComment, shareUrl);
    }
}
