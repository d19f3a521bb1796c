/*
 * Completes a tag lookup for one item. It closes dialog 3, ends the lookup by nulling metadataTask
 * and trackInfoItem, fills the track info fields and opens dialog 2.
 */
package com.mivorio.dev614087.app991869;

final class Audio549564TrackInfoListener implements TrackInfoCallback
{
    final AudioItem item;
    final Audio549564 audio;
    
    Audio549564TrackInfoListener(final Audio549564 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // All fields are set before showDialog(2), so the dialog shows this item's values.
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // If trackInfo is null, artist, album and year are blanked. The title and description
        // always come from the item.
        if (trackInfo != null) {
            // Tags are copied as given, so a missing value inside a non-null trackInfo is not
            // replaced by an empty string.
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is emptied on this path whether or not tags arrived.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scroll goes back to 0 for the new item.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
