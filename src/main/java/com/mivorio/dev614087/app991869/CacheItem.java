/*
 * Holds the mutable state of one cached audio source: its CacheState, whether it is kept, its file
 * path and a progress value, all set directly on the public fields.
 */
package com.mivorio.dev614087.app991869;

/** One entry of an AudioCacheMap: the state of a source url and its cached file. */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, PAUSED, STREAMING }

    public CacheState state = CacheState.NONE;
    /** True once the file is downloaded and kept. */
    public boolean keep;
    /** Absolute path of the cached file, or null before one is chosen. */
    public String fileName;
    public int progress;

    /** A fresh item for a source url the map does not know. */
    public static CacheItem empty() {
        // Returns a new instance on every call, so callers may change it freely.
        return new CacheItem();
    }
}
