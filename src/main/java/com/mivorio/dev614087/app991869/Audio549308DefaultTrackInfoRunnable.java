/*
 * Runs when no tag lookup is made. It closes dialog 3 and cancels any pending info request before
 * it fills the share fields and opens dialog 2.
 */
package com.mivorio.dev614087.app991869;

/**
 * Opens the share dialog without track info: artist, album, genre and comment are empty, and title
 * and URL come from the item.
 */
final class Audio549308DefaultTrackInfoRunnable implements Runnable {
    final Audio549308 outer;
    final AudioItem item;
    Audio549308DefaultTrackInfoRunnable(Audio549308 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
	public final void run() {
		// Hide progress: 
		outer.removeDialog(3);

        outer.cancelInfoRequest();

		// Show dialog:
		outer.shareTitle = this.item.title;
        outer.shareArtist = "";
        outer.shareAlbum = "";
        outer.shareGenre = "";
        outer.shareComment = "";
        outer.shareUrl = this.item.url;

        // The share text is rebuilt only after all six fields are set, so none of them still holds
        // an earlier item's value when it runs.
        outer.updateShareText();
        // shareOpen is raised before showDialog(2), so it is already true when the dialog is
        // requested.
        outer.shareOpen = true;

		outer.showDialog(2);
	}
}
