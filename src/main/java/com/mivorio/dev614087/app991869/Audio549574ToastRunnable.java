/*
 * Runs when a track-info lookup fails and ends it with a long toast.
 */
package com.mivorio.dev614087.app991869;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info couldn't be fetched.
 */
final class Audio549574ToastRunnable implements Runnable {
    final Audio549574 outer;

    Audio549574ToastRunnable(Audio549574 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The activity serves as the toast's context.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
