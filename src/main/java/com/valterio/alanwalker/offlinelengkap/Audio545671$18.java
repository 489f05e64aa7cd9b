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
        audio.loadTask = null;
        audio.pendingItem = null;
        audio.trackInfoArtist = "";
        audio.trackInfoTitle = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
