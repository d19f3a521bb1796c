/*
 * BroadcastReceiver whose onReceive ignores every intent it is given.
 */
package com.mivorio.dev614087.app991869;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
