package com.ixlevan.usanews;

import android.content.Context;

public class PodcastPreferences {

    /**
     * The app has no setting for the player type, so every screen streams.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
