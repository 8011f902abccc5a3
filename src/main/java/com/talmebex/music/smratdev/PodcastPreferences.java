package com.talmebex.music.smratdev;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type stored under "player_type" in the default preferences, STREAM when unset.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
