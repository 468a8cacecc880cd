package com.mivorio.dev180329.app414528;

final class Audio51974$17
    implements TrackInfoListener
{

    final Audio51974 owner;
    final AudioItem item;

    Audio51974$17(Audio51974 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    /**
     * Fills the track info fields from the lookup and opens dialog 2; a null lookup leaves artist,
     * album and year empty instead of null.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is dismissed before the info dialog is shown.
        owner.removeDialog(3);
        Audio51974.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after every field has been assigned.
        Audio51974.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio51974.access$5500(owner);
        owner.showDialog(2);
    }
}
