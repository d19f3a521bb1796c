/*
 * Reads the chosen player type from the default shared preferences, and falls back to STREAM when
 * the key was never written.
 */
package com.mivorio.dev614087.app991869;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
