package com.mivorio.dev614087.app991869;

import android.widget.Toast;

final class Audio549564$19 implements Runnable
{
    final Audio549564 this$0;
    
    Audio549564$19(final Audio549564 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed and dialog 2 is not shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
