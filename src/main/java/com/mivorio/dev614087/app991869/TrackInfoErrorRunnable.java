/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * changing no field of audio.
 */
package com.mivorio.dev614087.app991869;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio549368 audio;

    TrackInfoErrorRunnable(Audio549368 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
