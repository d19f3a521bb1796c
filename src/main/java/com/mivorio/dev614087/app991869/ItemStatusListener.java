/*
 * A callback given each source url and its newly set CacheState.
 */
package com.mivorio.dev614087.app991869;

/** Told of every status set on an item of an AudioCacheMap. */
public interface ItemStatusListener {
    void onStatusChanged(String sourceUri, CacheItem.CacheState status);
}
