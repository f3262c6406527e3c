package com.mivorio.dev546104.app969775;

import android.content.Context;

/**
 * The player settings the screens reload on every onStart. No setting chooses another player,
 * so the type is always STREAM.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
