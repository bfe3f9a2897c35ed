package com.ixlevan.usanews;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * Returns the stored player type, or STREAM when none is set.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
