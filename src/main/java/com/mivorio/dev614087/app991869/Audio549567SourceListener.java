package com.mivorio.dev614087.app991869;

final class Audio549567$16 implements Loader.ItemCallback {
    // fields for inner class
    final Audio549567 activity;
    final AudioItem item;

    Audio549567$16(Audio549567 paramAudio549567, AudioItem item) {
        super();

        activity = paramAudio549567;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult resolvedTrack) {
        activity.showTrackInfo(item, resolvedTrack);
    }

    @Override
    public final void onError(String newSourceText, int error) {
        // Only error codes -3 and -1 store the new source text. Other codes leave lastBadHtml
        // unchanged.
        if (error == -3 || error == -1) {
            activity.lastBadHtml = newSourceText;
        }
    }
}
