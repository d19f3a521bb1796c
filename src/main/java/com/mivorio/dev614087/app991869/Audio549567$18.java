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
        // Shows the info dialog from the item alone. Note that access$5500 runs before
        // showingTrackInfo is set, unlike in Audio549567$17.
        activity.removeDialog(3);
        Audio549567.access$5300(activity);
        Audio549567.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio549567.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
