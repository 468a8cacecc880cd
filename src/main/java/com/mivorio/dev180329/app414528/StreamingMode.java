package com.mivorio.dev180329.app414528;

/** How the audio player streams its tracks. */
public enum StreamingMode {
    /**
     * The only value. PodcastPreferences always returns it.
     */
    STREAM
}
