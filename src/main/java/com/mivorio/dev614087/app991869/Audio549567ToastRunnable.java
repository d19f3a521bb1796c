package com.mivorio.dev614087.app991869;

import android.widget.Toast;

final class Audio549567$19 implements Runnable {
    // Fields for inner class
    final Audio549567 activity;

    Audio549567$19(Audio549567 paramAudio549567) {
        super();

        activity = paramAudio549567;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and duration 1 is Toast.LENGTH_LONG.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
