package com.mivorio.dev614087.app991869;

final class Audio549453$16 implements Loader.ItemCallback {
    final Audio549453 this$0;
    final AudioItem val$item;
    
    Audio549453$16(final Audio549453 audio549453, final AudioItem val$item) {
        this.this$0 = audio549453;
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoaded(final LoadResult resolvedTrack) {
        this.this$0.showTrackInfo(this.val$item, resolvedTrack);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
        // ignored, and earlier HTML stays.
        if (code != -3 && code != -1) {
            return;
        }
        this.this$0.lastBadHtml = html;
    }
}
