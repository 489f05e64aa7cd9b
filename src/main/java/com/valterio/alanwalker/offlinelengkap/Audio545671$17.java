package com.valterio.alanwalker.offlinelengkap;

final class Audio545671$17 implements TrackInfoListener {
    final Audio545671 audio;
    final AudioItem item;

    Audio545671$17(Audio545671 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    /**
     * If trackInfo is null, artist, title and album are set to empty strings so values from an
     * earlier track do not remain. The description always comes from the item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.loadTask = null;
        audio.pendingItem = null;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoTitle = trackInfo.title;
            audio.trackInfoAlbum = trackInfo.album;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoTitle = "";
            audio.trackInfoAlbum = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        audio.trackInfoShowing = true;
        // trackInfoShowing is set before dialog 2 is shown.
        audio.showDialog(2);
    }
}
