/*
 * Hands out increasing request codes from one process-wide atomic counter.
 */
package com.mivorio.dev614087.app991869;

import java.util.concurrent.atomic.AtomicInteger;

/** A fresh request code for each PendingIntent, so none reuses an earlier one's extras. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // The atomic increment gives distinct codes even when threads call at once, and the first
        // code is 1.
        return last.incrementAndGet();
    }
}
