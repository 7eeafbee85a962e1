package com.obbevik.marshmello;

import android.content.Context;

/**
 * The user's audio preferences, in the app's default preferences file.
 */
public class PodcastPreferences {
    private static final String PREFS_NAME = "com.obbevik.marshmello_preferences";
    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type by name; STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
