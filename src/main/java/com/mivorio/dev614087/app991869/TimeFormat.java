/*
 * Formats milliseconds as minutes and zero-padded seconds, counting negative times as zero.
 */
package com.mivorio.dev614087.app991869;

import java.util.Locale;

/** Play times as m:ss. */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        // Minutes never roll over into hours, so 3725000 ms gives 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
