package com.mivorio.dev180329.app414528;

/**
 * What a track-info lookup found. A live stream fills the stream status fields from its server's
 * status page (7.html: current listeners, status, peak, max, unique listeners, bitrate, song
 * title); an asset or remote file fills artist, album and year from its own metadata.
 * {@link #empty()} is one shared instance that the screens compare by reference for "no info".
 */
final class TrackInfo {

    /**
     * Shared by every empty() call, so no caller may write to its fields.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    int currentListeners;
    /** Stream status: non-zero while the stream is online. */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String streamTitle = "";

    String artist = "";
    String album = "";
    String year = "";

    static TrackInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
