package com.mivorio.dev614087.app991869;

final class Audio549453$17 implements TrackInfoCallback {
    final Audio549453 this$0;
    final AudioItem val$item;
    
    Audio549453$17(final Audio549453 audio549453, final AudioItem val$item) {
        this.this$0 = audio549453;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this.this$0.removeDialog(3);
        this.this$0.pendingItem = null;
        this.this$0.pendingTask = null;
        final Audio549453 this$0 = this.this$0;
        this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo still shows the dialog, with the item's title and description and empty
        // artist, album and year; the shoutcast field is always cleared.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
