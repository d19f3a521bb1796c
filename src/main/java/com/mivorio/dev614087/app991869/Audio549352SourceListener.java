/*
 * Receives the outcome of loading one item. onLoaded passes the result to handleLoadResult with
 * the item it was built for, and onError only writes lastLoadError and never touches a dialog.
 */
package com.mivorio.dev614087.app991869;

/**
 * Codes -1 and -3 store the error text and other codes are ignored; a successful load is handed to
 * the activity with its item.
 */
final class Audio549352SourceListener implements Loader.ItemCallback {
    final Audio549352 outer;
    final AudioItem item;
    Audio549352SourceListener(Audio549352 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
	public final void onError(final String error, final int errorCode) {
		// A later -1 or -3 error overwrites any text stored earlier.
		switch (errorCode) {
			case -1:
				outer.lastLoadError = error;
				break;
			case -3:
				outer.lastLoadError = error;
				break;
		}
	}

    @Override
	public final void onLoaded(final LoadResult result) {
		outer.handleLoadResult(item, result);
	}
}
