/*
 * Receives loaded tags for one item and copies them into the activity's track-info fields, then
 * shows the track-info dialog. The loading dialog is closed and the pending load cleared before
 * anything else.
 */
package com.valterio.alanwalker.offlinelengkap;

final class Audio545671_TrackInfoLoadListener implements TrackInfoListener {
    final Audio545671 audio;
    final AudioItem item;

    Audio545671_TrackInfoLoadListener(Audio545671 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * If trackInfo is null, artist, title and album are set to empty strings so values from an
     * earlier track do not remain. The description always comes from the item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(Audio545671.DIALOG_GET_METADATA);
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
        // Shoutcast text is always cleared here, whether or not tags were loaded.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The new dialog opens at the top rather than at the previous track's scroll position.
        audio.trackInfoScrollY = 0;

        audio.trackInfoShowing = true;
        // trackInfoShowing is set before dialog 2 is shown.
        audio.showDialog(Audio545671.DIALOG_TRACK_INFO);
    }
}
