package com.mivorio.dev180329.app414528;

import android.content.Context;

/** The player preferences; the app offers no setting for them, so they are STREAM. */
public class PodcastPreferences {

    /**
     * Both methods ignore the context and always return STREAM, whatever the caller passes.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }

    public static StreamingMode getStreamingMode(Context context) {
        return StreamingMode.STREAM;
    }
}
