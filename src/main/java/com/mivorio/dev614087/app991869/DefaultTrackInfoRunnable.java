package com.mivorio.dev614087.app991869;

final class DefaultTrackInfoRunnable implements Runnable {

    final Audio549368 audio;
    final AudioItem item;

    DefaultTrackInfoRunnable(Audio549368 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same result as a null TrackInfo, but clearTrackFields runs before the fields are set, not
     * after the view update.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio549368.hideLoading(audio);
        Audio549368.clearTrackFields(audio);
        audio.itemName = this.item.name;
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.genre = "";
        audio.imageUrl = this.item.imageUrl;
        Audio549368.updateTrackView(audio);
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
    }
}
