/*
 * Failure path of a track info lookup. It closes dialog 3 and shows a long toast, leaving
 * metadataTask, trackInfoItem and every track info field as they were.
 */
package com.mivorio.dev614087.app991869;

import android.widget.Toast;

final class Audio549564ToastRunnable implements Runnable
{
    final Audio549564 audio;
    
    Audio549564ToastRunnable(final Audio549564 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed and dialog 2 is not shown.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
