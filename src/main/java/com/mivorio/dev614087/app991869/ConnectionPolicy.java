/*
 * Holds two process-wide switches, both on by default, that callers read through the getters. Any
 * code in the package may change them by assigning the static fields, and a change holds until the
 * process ends.
 */
package com.mivorio.dev614087.app991869;

/** Whether the network may be used for the audio cache. Both are allowed unless a flag is cleared. */
final class ConnectionPolicy {
    static boolean cachingAllowed = true;
    static boolean downloadsAllowed = true;

    private ConnectionPolicy() {
    }

    /** May cached files be used. */
    static boolean isCachingAllowed() {
        return cachingAllowed;
    }

    /** May downloads (and deletes of cached files) run. */
    static boolean isAllowed() {
        return downloadsAllowed;
    }
}
