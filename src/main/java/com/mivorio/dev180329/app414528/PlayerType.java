package com.mivorio.dev180329.app414528;

/** How the audio player gets its tracks. */
public enum PlayerType {
    /**
     * The only value, so every player uses STREAM.
     */
    STREAM
}
