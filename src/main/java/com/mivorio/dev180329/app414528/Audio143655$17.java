package com.mivorio.dev180329.app414528;

/**
 * Fills the track info fields from playlist metadata and shows dialog 2 in place of dialog 3.
 */
final class Audio143655$17 implements MetadataCallback {
    final Audio143655 audio;
    final AudioItem audioItem;

    Audio143655$17(Audio143655 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        this.audio.removeDialog(3);
        Audio143655.access$5300(this.audio);
        this.audio.infoTitle = this.audioItem.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if (result != null) {
            this.audio.infoArtist = result.artist;
            this.audio.infoAlbum = result.album;
            this.audio.infoYear = result.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.audioItem.description;
        Audio143655.access$5100(this.audio);
        // Set before showing the dialog so the dialog sees the new fields.
        this.audio.trackInfoAvailable = true;
        Audio143655.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
