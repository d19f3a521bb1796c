/*
 * Runnable that closes dialog 3, ends the lookup, sets the display fields of audio from the item's
 * title and image with artist, album, year and station blank, refreshes the text, marks track info
 * loaded and shows dialog 2.
 */
package com.mivorio.dev614087.app991869;

final class DefaultTrackInfoRunnable implements Runnable {

    final Audio549368 audio;
    final AudioItem item;

    DefaultTrackInfoRunnable(Audio549368 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same result as a null TrackInfo.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.endLookup();
        audio.itemName = this.item.title;
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.station = "";
        audio.imageUrl = this.item.imageUrl;
        audio.updateInfoText();
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
