/*
 * Used when no tag lookup runs. It ends the pending lookup by nulling pendingItem and pendingTask,
 * takes the title and description from the item, and opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev614087.app991869;

final class Audio549557DefaultTrackInfoRunnable implements Runnable {
    Audio549557DefaultTrackInfoRunnable(final Audio549557 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same display as with track info, but every metadata field is empty.
        this.audio.removeDialog(3);
        this.audio.pendingItem = null;
        this.audio.pendingTask = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The flag is raised before showDialog(2), so it is already true when the dialog is
        // requested.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
    
    final Audio549557 audio;
    final AudioItem item;
}
