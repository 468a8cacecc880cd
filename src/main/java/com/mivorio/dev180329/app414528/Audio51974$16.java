package com.mivorio.dev180329.app414528;

/**
 * Receives the outcome of loading one track for the owning screen; it holds the screen and the
 * item that was requested.
 */
final class Audio51974$16
    implements TrackLoader.TrackLoadListener
{

    final Audio51974 owner;
    final AudioItem item;

    Audio51974$16(Audio51974 audio, AudioItem audioitem)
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
        Audio51974.access$3300(owner, item, result);
    }

    @Override
    public final void onTrackLoadError(String s, int i)
    {
        // Only these error codes keep the returned text
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }
}
