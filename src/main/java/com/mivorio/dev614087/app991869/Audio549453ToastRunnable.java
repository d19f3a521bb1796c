package com.mivorio.dev614087.app991869;

import android.widget.Toast;

final class Audio549453$19 implements Runnable {
    final Audio549453 this$0;
    
    Audio549453$19(final Audio549453 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
