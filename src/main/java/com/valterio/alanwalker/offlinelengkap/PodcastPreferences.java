/*
 * Reads the player type stored under "player_type" in the default shared preferences, by the name
 * of the PlayerType constant.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type; STREAM when none (or an unknown one) is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Matching by name means an unknown value, such as a removed type, falls back to STREAM
        // instead of throwing as valueOf would.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
