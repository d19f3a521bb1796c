/*
 * Failure path for a track info lookup. It closes dialog 3 and reports the failure in a long
 * toast, leaving pendingItem, pendingTask and the track info fields as they were.
 */
package com.mivorio.dev614087.app991869;

import android.widget.Toast;

final class Audio549557ToastRunnable implements Runnable {
    Audio549557ToastRunnable(final Audio549557 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is dismissed before the long error toast.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio549557 audio;
}
