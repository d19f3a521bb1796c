/*
 * Used when no tag lookup runs for an item. It ends the pending lookup by nulling pendingItem and
 * pendingTask, then opens the same track info dialog, filled only from the item.
 */
package com.mivorio.dev614087.app991869;

final class Audio549453DefaultTrackInfoRunnable implements Runnable {
    final Audio549453 audio;
    final AudioItem item;
    
    Audio549453DefaultTrackInfoRunnable(final Audio549453 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows the same dialog 2 as a track info result, but only the item's title and
        // description; artist, album, year and shoutcast are cleared.
        this.audio.removeDialog(Audio549453.DIALOG_GETTING_TRACK_INFO);
        this.audio.pendingItem = null;
        this.audio.pendingTask = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scroll resets to 0, so the dialog does not keep the previous item's scroll position.
        this.audio.trackInfoScrollY = 0;
        // The flag is raised before showDialog, so it is already true when the dialog is
        // requested.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio549453.DIALOG_TRACK_INFO);
    }
}
