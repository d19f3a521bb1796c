package com.mivorio.dev614087.app991869;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info couldn't be fetched.
 */
final class Audio549574$19 implements Runnable {
    final Audio549574 outer;

    Audio549574$19(Audio549574 audio549574) {
        super();
        this.outer = audio549574;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
