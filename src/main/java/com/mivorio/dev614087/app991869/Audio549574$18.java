package com.mivorio.dev614087.app991869;

/**
 * Used when no track info is available. It shows dialog 2 with only the item's title and
 * description.
 */
final class Audio549574$18 implements Runnable {
    final Audio549574 outer;
    final AudioItem item;

    Audio549574$18(Audio549574 audio549574, AudioItem item) {
        super();
        this.outer = audio549574;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio549574.access$5300(this.outer);
        // Runs before the fields are filled, unlike the track-info callback, which calls it after.
        Audio549574.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio549574.access$5100(this.outer);
        this.outer.trackInfoShowing = true;
        this.outer.showDialog(2);
    }
}
