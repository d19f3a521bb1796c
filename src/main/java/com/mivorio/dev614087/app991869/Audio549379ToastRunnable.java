/*
 * Runs when a track info lookup fails. The track info fields, the lookup state and
 * showingTrackInfo all stay as they were.
 */
package com.mivorio.dev614087.app991869;

import android.widget.Toast;

/**
 * Failure path. It removes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audio549379ToastRunnable implements Runnable {
	final Audio549379 audio;
	Audio549379ToastRunnable(Audio549379 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(Audio549379.DIALOG_TRACK_INFO_WAITING);
		// The activity itself serves as the toast's Context.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
