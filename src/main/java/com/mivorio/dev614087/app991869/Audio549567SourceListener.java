/*
 * Passes the source-loading outcome for one AudioItem back to its Audio549567: a load goes to
 * showTrackInfo, and an error may record the stream url.
 */
package com.mivorio.dev614087.app991869;

final class Audio549567SourceListener implements Loader.ItemCallback {
    final Audio549567 activity;
    final AudioItem item;

    Audio549567SourceListener(Audio549567 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // The item captured at construction is passed, not whatever the activity shows now.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUrl, int error) {
        // Only error codes -3 and -1 store the stream's url. Other codes leave lastBadHtml
        // unchanged.
        if (error == -3 || error == -1) {
            activity.lastBadHtml = streamUrl;
        }
    }
}
