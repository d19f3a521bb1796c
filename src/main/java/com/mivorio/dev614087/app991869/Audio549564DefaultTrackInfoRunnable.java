/*
 * Opens the track info dialog for an item when no tag lookup is made. It ends the lookup by
 * nulling metadataTask and trackInfoItem, takes the title and description from the item, and
 * empties the tag and shoutcast fields.
 */
package com.mivorio.dev614087.app991869;

final class Audio549564DefaultTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio549564 audio;
    
    Audio549564DefaultTrackInfoRunnable(final Audio549564 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This is the same end state as a null TrackInfo.
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scroll resets to 0, so the dialog does not keep the previous item's position.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
