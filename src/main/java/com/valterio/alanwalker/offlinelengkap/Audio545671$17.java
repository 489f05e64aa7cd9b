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
     * earlier track do not remain. The url and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio545671.access$4500(audio);

        audio.infoUrl = item.url;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoTitle = trackInfo.title;
            audio.infoAlbum = trackInfo.album;
        } else {
            audio.infoArtist = "";
            audio.infoTitle = "";
            audio.infoAlbum = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;

        Audio545671.access$4300(audio);

        audio.showingTrackInfo = true;
        Audio545671.access$4700(audio);
        // showingTrackInfo is set before dialog 2 is shown.
        audio.showDialog(2);
    }
}
