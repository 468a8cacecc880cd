package com.mivorio.dev180329.app414528;

final class Audio51974$18
    implements Runnable
{

    final Audio51974 owner;
    final AudioItem item;

    Audio51974$18(Audio51974 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    /**
     * Fallback used when no lookup runs: only the item's own title and description are shown, and
     * every other field is empty.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio51974.access$5300(owner);
        Audio51974.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio51974.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
