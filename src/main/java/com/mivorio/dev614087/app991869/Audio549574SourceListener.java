/*
 * On success, the item and LoadResult go to the activity's showTrackInfo; on error, only the
 * stream url may be kept.
 */
package com.mivorio.dev614087.app991869;

/**
 * Forwards item-loading results for one AudioItem to the enclosing Audio549574.
 */
final class Audio549574SourceListener implements Loader.ItemCallback {
    final Audio549574 outer;
    final AudioItem item;

    Audio549574SourceListener(Audio549574 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.outer.showTrackInfo(this.item, result);
    }


    @Override
    public final void onError(String streamUrl, int code) {
        // Only codes -3 and -1 keep the stream's url in lastBadHtml. All other codes are ignored.
        switch (code) {
            case -3:
            // Case -3 falls through to this block, so both codes share the one assignment.
            case -1: {
                this.outer.lastBadHtml = streamUrl;
            }
        }
    }
}
