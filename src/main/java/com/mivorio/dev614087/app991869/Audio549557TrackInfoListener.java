/*
 * Completes a tag lookup for one item. It ends the lookup by nulling pendingItem and pendingTask,
 * takes the title and description from the item and the artist, album and year from the tags, then
 * shows dialog 2.
 */
package com.mivorio.dev614087.app991869;

final class Audio549557TrackInfoListener implements TrackInfoCallback {
    Audio549557TrackInfoListener(final Audio549557 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo currentTrackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.pendingItem = null;
        this.audio.pendingTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // Without track info the fields are blanked, so values from a previous item are never
        // shown.
        if (currentTrackInfo != null) {
            // Tags are copied as given, so a null value inside a non-null info is not turned into
            // an empty string.
            this.audio.trackInfoArtist = currentTrackInfo.artist;
            this.audio.trackInfoAlbum = currentTrackInfo.album;
            this.audio.trackInfoYear = currentTrackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared for this item type.
        this.audio.trackInfoShoutcast = "";
        // The description always comes from the item, never from the tags.
        this.audio.trackInfoDescription = this.item.description;
        // Set before showDialog so the dialog sees the flag.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
    
    final Audio549557 audio;
    final AudioItem item;
}
