/*
 * Receives the outcome of loading one item for Audio549453. A loaded result goes to showTrackInfo
 * with the item this listener was built for, and errors only update lastBadHtml.
 */
package com.mivorio.dev614087.app991869;

final class Audio549453SourceListener implements Loader.ItemCallback {
    final Audio549453 audio;
    final AudioItem item;
    
    Audio549453SourceListener(final Audio549453 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final LoadResult result) {
        // Passing the stored item ties the result to the request that produced it.
        this.audio.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
        // ignored, and earlier HTML stays.
        if (code != -3 && code != -1) {
            return;
        }
        this.audio.lastBadHtml = html;
    }
}
