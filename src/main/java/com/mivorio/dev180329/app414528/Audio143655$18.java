package com.mivorio.dev180329.app414528;

/**
 * Fallback that shows dialog 2 with only the item's own title and description.
 */
final class Audio143655$18 implements Runnable {
    final Audio143655 audio;
    final AudioItem audioItem;

    Audio143655$18(Audio143655 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio143655.access$5300(this.audio);
        Audio143655.access$5500(this.audio);
        this.audio.infoTitle = this.audioItem.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.audioItem.description;
        Audio143655.access$5100(this.audio);
        this.audio.trackInfoAvailable = true;
        this.audio.showDialog(2);
    }
}
