/*
 * Fills Audio549574's info fields from an AudioItem when no lookup runs, then opens dialog 2.
 */
package com.mivorio.dev614087.app991869;

/**
 * Used when no track info is available. It shows dialog 2 with only the item's title and
 * description.
 */
final class Audio549574DefaultTrackInfoRunnable implements Runnable {
    final Audio549574 outer;
    final AudioItem item;

    Audio549574DefaultTrackInfoRunnable(Audio549574 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The pending lookup is cleared first, as in the other callbacks.
        this.outer.pendingItem = null;
        this.outer.pendingTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // These are empty strings rather than null, so no value from an earlier track stays
        // behind.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoShowing = true;
        this.outer.showDialog(2);
    }
}
