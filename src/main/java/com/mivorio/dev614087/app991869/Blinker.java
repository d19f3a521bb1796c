/*
 * Calls a tick every 500 ms on the main thread through one runnable that reposts itself after each
 * tick; start() posts it once and stop() removes it.
 */
package com.mivorio.dev614087.app991869;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread between start() and stop(). */
final class Blinker {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // The flag keeps repeated start() calls from posting a second loop and doubling the rate.
        if (!running) {
            running = true;
            handler.postDelayed(loop, 500);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
