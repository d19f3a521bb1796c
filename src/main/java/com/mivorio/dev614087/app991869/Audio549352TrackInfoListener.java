/*
 * Receives a finished tag lookup for one item. It closes dialog 3, cancels the request, fills the
 * share fields and then opens dialog 2.
 */
package com.mivorio.dev614087.app991869;

final class Audio549352TrackInfoListener implements TrackInfoCallback {
    final Audio549352 outer;
    final AudioItem item;
    Audio549352TrackInfoListener(Audio549352 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    /**
     * A null trackInfo leaves artist, album and genre empty; title and URL always come from the
     * item, and the share text is built only after every field is set.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		// Hide progress: 
		outer.removeDialog(3);

        outer.cancelInfoRequest();

		// Show dialog:
		outer.shareTitle = this.item.title;
		if (trackInfo != null) {
            // Tags are copied as given, so a missing value inside a non-null trackInfo is not
            // replaced by an empty string.
            outer.shareArtist = trackInfo.artist;
            outer.shareAlbum = trackInfo.album;
            outer.shareGenre = trackInfo.genre;
		} else {
            outer.shareArtist = "";
            outer.shareAlbum = "";
            outer.shareGenre = "";
		}
        // The comment field is emptied on both branches, whether or not tags arrived.
        outer.shareComment = "";
        outer.shareUrl = this.item.url;

        outer.updateShareText();
        // shareOpen is raised before showDialog(2), so it is already true when the dialog is
        // requested.
        outer.shareOpen = true;

        outer.showDialog(2);
	}
}
