/*
 * Per-item callback for loading a source. A successful load goes on to showTrackInfo, and an error
 * only writes lastBadHtml, without touching any dialog.
 */
package com.mivorio.dev614087.app991869;

/**
 * The loaded result is passed on to the owning Audio549557 together with the item it was requested
 * for.
 */
final class Audio549557SourceListener implements Loader.ItemCallback {
    Audio549557SourceListener(final Audio549557 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(LoadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(final String streamUrl, final int error) {
        // Only codes -3 and -1 keep the stream's url in lastBadHtml. Other codes do nothing.
        switch (error) {
            case -3:
            // Case -3 has no body, so it falls through into the -1 block and both codes store the
            // same text. A later error replaces an earlier one.
            case -1: {
                this.audio.lastBadHtml = streamUrl;
            }
        }
    }
    
    final Audio549557 audio;
    final AudioItem item;
}
