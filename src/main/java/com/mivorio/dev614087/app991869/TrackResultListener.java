package com.mivorio.dev614087.app991869;

final class TrackResultListener implements Loader.ItemCallback {
    final AudioItem item;
    final Audio549368 audio;

    TrackResultListener(final Audio549368 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message; any other error code is ignored, and
        // showTrackInfo is not called.
        if ((code == -3) || (code == -1)) {
            this.audio.errorMessage = message;
        }
    }
}
