package com.mivorio.dev180329.app414528;

/**
 * Forwards track info results for one audio item back to the activity.
 */
final class Audio143655$16 implements TrackInfoTask.TrackLoadListener {
    final Audio143655 audio;
    final AudioItem audioItem;

    Audio143655$16(Audio143655 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Audio143655.access$3300(this.audio, this.audioItem, trackInfo);
    }

    @Override
    public final void onError(String error, int resultCode) {
        // Only result codes -3 and -1 keep the error text; other errors are dropped silently.
        if (resultCode == -3 || resultCode == -1) {
            this.audio.trackInfoError = error;
        }
    }
}
