/*
 * A single-method callback through which a tag lookup delivers its result.
 */
package com.mivorio.dev614087.app991869;

/** Receives a track's tags on the main thread; null when none could be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
