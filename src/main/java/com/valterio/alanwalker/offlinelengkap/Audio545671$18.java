package com.valterio.alanwalker.offlinelengkap;

final class Audio545671$18 implements Runnable {
    final Audio545671 audio;
    final AudioItem item;

    Audio545671$18(Audio545671 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio545671.access$4500(audio);
        Audio545671.access$4700(audio);
        audio.infoUrl = item.url;
        audio.infoArtist = "";
        audio.infoTitle = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio545671.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
