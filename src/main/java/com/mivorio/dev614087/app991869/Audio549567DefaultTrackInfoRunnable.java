package com.mivorio.dev614087.app991869;

final class Audio549567$18 implements Runnable {
    // Fields for inner class
    final Audio549567 activity;
    final AudioItem item;

    Audio549567$18(Audio549567 audio549567, AudioItem audioitem) {
        super();

        activity = audio549567;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the info dialog from the item alone.
        activity.removeDialog(3);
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
