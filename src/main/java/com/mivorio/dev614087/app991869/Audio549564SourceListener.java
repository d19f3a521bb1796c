/*
 * Per-item load callback. onLoaded sends the result and the item on to Audio549564.showTrackInfo,
 * and onError touches only lastBadHtml.
 */
package com.mivorio.dev614087.app991869;

final class Audio549564SourceListener implements Loader.ItemCallback
{
    final AudioItem item;
    final Audio549564 audio;
    
    Audio549564SourceListener(final Audio549564 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final LoadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Any other code is ignored here.
        switch (code) {
            case -3:
            // Case -3 has no body and falls through to -1, so both codes store the text. A later
            // error replaces an earlier one.
            case -1: {
                this.audio.lastBadHtml = html;
            }
        }
    }
}
