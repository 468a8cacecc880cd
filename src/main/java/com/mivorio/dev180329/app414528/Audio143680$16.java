package com.mivorio.dev180329.app414528;

/**
 * Receives the outcome of loading one track for the owning screen; it holds the screen and the
 * item that was requested.
 */
final class Audio143680$16
    implements TrackLoader.TrackLoadListener
{

    final Audio143680 owner;
    final AudioItem item;

    Audio143680$16(Audio143680 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    /**
     * Hands the result back with the item it was requested for.
     */
    @Override
    public final void onTrackLoaded(TrackLoadResult result)
    {
        Audio143680.access$3300(owner, item, result);
    }

    @Override
    public final void onTrackLoadError(String s, int i)
    {
        // Only these error codes keep the returned text
        if (i == -3 || i == -1)
        {
            owner.lastHtml = s;
        }
    }
}
