package com.mivorio.dev180329.app414528;

import android.content.Context;
import android.content.SharedPreferences;

/** The player preferences, read from the app's preferences (STREAM when none is stored). */
public class PodcastPreferences {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(
                "com.mivorio.dev180329.app414528.PodcastPreferences", Context.MODE_PRIVATE);
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(getPrefs(context).getString("PLAYER_TYPE",
                PlayerType.STREAM.name()));
    }

    public static StreamingMode getStreamingMode(Context context) {
        return StreamingMode.valueOf(getPrefs(context).getString("STREAMING_MODE",
                StreamingMode.STREAM.name()));
    }
}
