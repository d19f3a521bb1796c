/*
 * Fills Audio549574's info fields once a track-info lookup returns. Title and description come
 * from the AudioItem, and artist, album and year come from the TrackInfo when it is not null; then
 * dialog 2 opens.
 */
package com.mivorio.dev614087.app991869;

final class Audio549574TrackInfoListener implements TrackInfoCallback {
    final Audio549574 outer;
    final AudioItem item;

    Audio549574TrackInfoListener(Audio549574 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 before showing dialog 2 with the track info.
        this.outer.removeDialog(3);
        // The lookup has finished, so the pending item and task are dropped before the fields
        // change.
        this.outer.pendingItem = null;
        this.outer.pendingTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // With no track info, the fields are blanked so nothing is left over from a previously
        // shown track.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // Always cleared, because track info never supplies this value.
        this.outer.trackInfoShoutcast = "";
        // The description always comes from the item, never from TrackInfo.
        this.outer.trackInfoDescription = this.item.description;
        // Every field is set before showDialog, so the dialog reads complete values.
        this.outer.trackInfoShowing = true;
        this.outer.showDialog(2);
    }
}
