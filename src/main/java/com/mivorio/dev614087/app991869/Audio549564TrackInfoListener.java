package com.mivorio.dev614087.app991869;

final class Audio549564$17 implements TrackInfoCallback
{
    final AudioItem val$item;
    final Audio549564 this$0;
    
    Audio549564$17(final Audio549564 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // All fields are set before showDialog(2), so the dialog shows this item's values.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // If trackInfo is null, artist, album and year are blanked. The title and description
        // always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoAlbum = (this.this$0.trackInfoArtist = (this.this$0.trackInfoYear = ""));
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
