package com.mivorio.dev614087.app991869;

final class Audio549557$18 implements Runnable {
    Audio549557$18(final Audio549557 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same display as with track info, but every metadata field is empty.
        this.audio.removeDialog(3);
        Audio549557.access$5300(this.audio);
        // Called here before the fields are filled, unlike the track info path.
        Audio549557.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio549557.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
    
    final Audio549557 audio;
    final AudioItem item;
}
