package com.dravabex.diamondplatnumzsongs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored player type; STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.dravabex.diamondplatnumzsongs.PodcastPreferences", Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
