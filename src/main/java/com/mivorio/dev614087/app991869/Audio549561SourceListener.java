/*
 * Loader.ItemCallback for one item; a loaded result goes to owner.showTrackInfo together with that
 * item.
 */
package com.mivorio.dev614087.app991869;

final class Audio549561SourceListener implements
		Loader.ItemCallback {
	final AudioItem item;
	final Audio549561 owner;

	Audio549561SourceListener(Audio549561 audio,
			AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -1 and -3 fall through to store the message; any other code is ignored.
		switch (code) {
		default:
			return;
		case -1:
		case -3:
		}
		owner.resolveError = message;
	}
}
