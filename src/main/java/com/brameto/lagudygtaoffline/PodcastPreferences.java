package com.brameto.lagudygtaoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The player type stored under "player_type" in the default preferences as a PlayerType name,
     * STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
