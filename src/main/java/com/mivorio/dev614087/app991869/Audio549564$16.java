package com.mivorio.dev614087.app991869;

final class Audio549564$16 implements StreamResolver.SourceListener
{
    final AudioItem val$item;
    final Audio549564 this$0;
    
    Audio549564$16(final Audio549564 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResolved(final ResolvedTrack resolvedTrack) {
        Audio549564.showTrackInfo(this.this$0, this.val$item, resolvedTrack);
    }
    
    @Override
    public final void onSourceError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Any other code is ignored here.
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
        }
    }
}
