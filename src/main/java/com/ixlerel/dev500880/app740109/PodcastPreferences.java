package com.ixlerel.dev500880.app740109;

import android.content.Context;

/**
 * The players' settings.
 */
public class PodcastPreferences {

    /** The way remote tracks are played; streaming is the only one the app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
