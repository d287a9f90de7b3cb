/*
 * Static reader of player settings; the private constructor keeps it from being instantiated.
 */
package com.mivorio.dev245803.app307233;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the app's default preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The chosen player type, STREAM until one is chosen. */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored text is not the exact name of a
        // PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
