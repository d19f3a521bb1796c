package com.mivorio.dev614087.app991869;

final class Audio549564$16 implements Loader.ItemCallback
{
    final AudioItem val$item;
    final Audio549564 this$0;
    
    Audio549564$16(final Audio549564 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoaded(final LoadResult resolvedTrack) {
        this.this$0.showTrackInfo(this.val$item, resolvedTrack);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Any other code is ignored here.
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
        }
    }
}
