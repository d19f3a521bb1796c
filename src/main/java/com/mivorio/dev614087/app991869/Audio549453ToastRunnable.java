/*
 * Failure path of a track info lookup. It closes DIALOG_GETTING_TRACK_INFO and shows a long toast
 * instead of the track info dialog, leaving every track info field and pendingItem and pendingTask
 * unchanged.
 */
package com.mivorio.dev614087.app991869;

import android.widget.Toast;

final class Audio549453ToastRunnable implements Runnable {
    final Audio549453 audio;
    
    Audio549453ToastRunnable(final Audio549453 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(Audio549453.DIALOG_GETTING_TRACK_INFO);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
