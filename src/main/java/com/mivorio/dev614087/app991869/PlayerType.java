/*
 * Lists the playback kinds; streaming is the only one defined.
 */
package com.mivorio.dev614087.app991869;

/** How the screens play their tracks. */
public enum PlayerType {
    STREAM
}
