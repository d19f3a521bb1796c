/*
 * Builds dialog 2's share text from six fields. handleLoadResult may be called from any thread. It
 * posts to the main handler, which removes dialog 3, clears the pending lookup, fills the fields,
 * rebuilds the text and only then shows dialog 2.
 */
package com.mivorio.dev614087.app991869;

/**
 * A PlaylistActivity whose pieces fill share fields: dialog 2 shows those that are not empty, one
 * a line.
 */
abstract class ShareDialogActivity extends PlaylistActivity {
    /**
     * The field is volatile so that a value written off the main thread is seen when getLastError
     * reads it.
     */
    volatile String lastLoadError;
    String shareTitle, shareArtist, shareAlbum, shareGenre, shareComment, shareUrl;
    boolean shareOpen;

    ShareDialogActivity(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int typesRes, int rowLayoutRes,
            Class<?> manager, String managerPrefix) {
        super(titleRes, filesRes, titlesRes, descriptionsRes, typesRes, rowLayoutRes, manager, managerPrefix);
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
                // Artist, album and genre are blanked so values from an earlier track never carry
                // over, and empty fields drop out of the text.
                shareArtist = "";
                shareAlbum = "";
                shareGenre = "";
                shareComment = getStationText(result);
                shareUrl = item.url;
                // The text is rebuilt before showDialog so that the dialog shows this track's
                // fields, not the previous ones.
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
