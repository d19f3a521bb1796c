/*
 * Built for one item request. onLoaded forwards the result and that item to
 * Audio549379.showTrackInfo, and onError only ever writes lastBadHtml and never touches a dialog.
 */
package com.mivorio.dev614087.app991869;

/**
 * Callback for loading a single item. It passes the result back to the owning activity.
 */
final class Audio549379SourceListener implements Loader.ItemCallback {
	final Audio549379 audio;
	final AudioItem item;
	Audio549379SourceListener(Audio549379 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// only these error codes keep the returned html
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// A later -3 or -1 error replaces any html stored earlier.
		this.audio.lastBadHtml = html;
	}

	
}
