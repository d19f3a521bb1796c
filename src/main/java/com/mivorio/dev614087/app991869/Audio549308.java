package com.mivorio.dev614087.app991869;

/**
 * Lists its tracks, plays a tapped one and shows a track's info, its tags or its station's data, as a message.
 */
public class Audio549308 extends PlaylistActivity {
    volatile String lastLoadError;
    String shareTitle, shareArtist, shareAlbum, shareGenre, shareComment, shareUrl;
    boolean shareOpen;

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
        return new Audio549308$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio549308$17(this, item);
    }

    @Override
    Runnable newNoLookup(AudioItem item) {
        return new Audio549308$18(this, item);
    }

    @Override
    Runnable newFailure() {
        return new Audio549308$19(this);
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
