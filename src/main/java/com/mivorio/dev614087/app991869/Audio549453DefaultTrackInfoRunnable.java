package com.mivorio.dev614087.app991869;

final class Audio549453$18 implements Runnable {
    final Audio549453 this$0;
    final AudioItem val$item;
    
    Audio549453$18(final Audio549453 audio549453, final AudioItem val$item) {
        this.this$0 = audio549453;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Shows the same dialog 2 as a track info result, but only the item's title and
        // description; artist, album, year and shoutcast are cleared.
        this.this$0.removeDialog(3);
        this.this$0.pendingItem = null;
        this.this$0.pendingTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
