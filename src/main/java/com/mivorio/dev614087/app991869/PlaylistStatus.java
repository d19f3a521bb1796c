/*
 * Lists the states a playlist goes through while loading, expanding and saving. Renaming a
 * constant makes valueOf fail on names that were already stored.
 */
package com.mivorio.dev614087.app991869;

/**
 * What a playlist manager is doing or last did. Stored and broadcast by name, and read back with
 * valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
