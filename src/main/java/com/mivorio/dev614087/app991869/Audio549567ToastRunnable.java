/*
 * Ends a failed track-info lookup by closing dialog 3 and showing a long toast.
 */
package com.mivorio.dev614087.app991869;

import android.widget.Toast;

final class Audio549567ToastRunnable implements Runnable {
    final Audio549567 activity;

    Audio549567ToastRunnable(Audio549567 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first.
        activity.removeDialog(3);
        // The activity serves as the toast's context.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
