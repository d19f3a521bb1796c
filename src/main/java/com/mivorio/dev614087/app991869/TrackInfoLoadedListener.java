package com.mivorio.dev614087.app991869;

final class TrackInfoLoadedListener implements TrackInfoCallback {

    final Audio549368 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio549368 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.endLookup();
        audio.itemName = this.item.title;
        // A null info clears artist, album and year. Station text is always cleared, whatever info holds.
        if (info != null) {
            audio.artist = info.artist;
            audio.album = info.album;
            audio.year = info.year;
        } else {
            audio.artist = "";
            audio.album = "";
            audio.year = "";
        }
        audio.station = "";
        audio.imageUrl = this.item.imageUrl;
        audio.updateInfoText();
        // Set before dialog 2 is shown, after the text has been updated with the new fields.
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
