/*
 * Delivers a finished tag lookup to Audio549453. It ends the lookup by nulling pendingItem and
 * pendingTask, copies the tags into the track info fields and opens DIALOG_TRACK_INFO, the same
 * dialog the no-lookup path uses.
 */
package com.mivorio.dev614087.app991869;

final class Audio549453TrackInfoListener implements TrackInfoCallback {
    final Audio549453 audio;
    final AudioItem item;
    
    Audio549453TrackInfoListener(final Audio549453 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this.audio.removeDialog(Audio549453.DIALOG_GETTING_TRACK_INFO);
        this.audio.pendingItem = null;
        this.audio.pendingTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with the item's title and description and empty
        // artist, album and year; the shoutcast field is always cleared.
        if (trackInfo != null) {
            // Tags are copied as given, so a missing value inside a non-null trackInfo is not
            // replaced by an empty string.
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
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
