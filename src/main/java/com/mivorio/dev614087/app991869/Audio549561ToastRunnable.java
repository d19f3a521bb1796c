/*
 * Runnable that closes dialog 3 on the owner, then shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev614087.app991869;

import android.widget.Toast;

final class Audio549561ToastRunnable implements Runnable {
	final Audio549561 owner;

	Audio549561ToastRunnable(Audio549561 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
