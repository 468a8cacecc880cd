package com.mivorio.dev180329.app414528;

/**
 * The cache record of one track: its file name in the cache directory, whether that file is fully
 * downloaded, its state and its progress in percent.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    /**
     * An empty string rather than null until a file name is set.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A record with no file, not downloaded, state NONE and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
