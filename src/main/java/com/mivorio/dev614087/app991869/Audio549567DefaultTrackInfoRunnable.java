/*
 * Fills the activity's info fields from an AudioItem alone when no lookup is made, then opens
 * dialog 2.
 */
package com.mivorio.dev614087.app991869;

final class Audio549567DefaultTrackInfoRunnable implements Runnable {
    final Audio549567 activity;
    final AudioItem item;

    Audio549567DefaultTrackInfoRunnable(Audio549567 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the info dialog from the item alone.
        activity.removeDialog(3);
        // The pending lookup is cleared before the fields change; artist, album, year and station
        // become empty strings, never null.
        activity.pendingItem = null;
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
