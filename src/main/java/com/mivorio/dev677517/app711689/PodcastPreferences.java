/*
 * Turns a stored string setting back into the PlayerType enum, so that a stored name matching no
 * constant gives the default and never throws.
 */
package com.mivorio.dev677517.app711689;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's audio settings from the default SharedPreferences.
 */
public final class PodcastPreferences {
    /** Key of the player type, stored as a PlayerType name. */
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The saved player type, or STREAM when none is saved or the saved name is not a PlayerType.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            // valueOf throws IllegalArgumentException for any name that matches no constant, for
            // example one saved before a constant was renamed.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
