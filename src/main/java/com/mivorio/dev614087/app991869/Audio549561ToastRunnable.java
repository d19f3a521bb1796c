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
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
