/*
 * Track info path for items that need no lookup. It ends any pending lookup by clearing
 * trackInfoTask and trackInfoItem, then opens DIALOG_TRACK_INFO.
 */
package com.mivorio.dev614087.app991869;

/**
 * Shows track info with only the item's title and description. Every other field is cleared.
 */
final class Audio549379DefaultTrackInfoRunnable implements Runnable {
	final Audio549379 audio;
	final AudioItem item;
	Audio549379DefaultTrackInfoRunnable(Audio549379 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(Audio549379.DIALOG_TRACK_INFO_WAITING);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Scroll goes back to 0, so the dialog does not keep the previous item's position.
		this.audio.trackInfoScrollY = 0;
		// The flag is raised before showDialog, so it is already true when the dialog is
		// requested.
		this.audio.showingTrackInfo = true;
    	this.audio.showDialog(Audio549379.DIALOG_TRACK_INFO);
    }
}
