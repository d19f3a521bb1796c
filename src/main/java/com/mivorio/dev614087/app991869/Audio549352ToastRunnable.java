/*
 * Failure path of a track info lookup: it closes dialog 3 and tells the user so with a long toast.
 */
package com.mivorio.dev614087.app991869;

import android.widget.Toast;

final class Audio549352ToastRunnable implements Runnable {
    final Audio549352 outer;
    Audio549352ToastRunnable(Audio549352 audio) {
        this.outer = audio;
    }

    /**
     * Only closes progress and shows a long toast; the share fields stay unchanged.
     */
    @Override
	public final void run() {
		// Hide progress: 
		outer.removeDialog(3);
		// The activity itself serves as the toast's Context.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
