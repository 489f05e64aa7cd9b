/*
 * Shows the track-info dialog for an item without fetched tags. It closes the loading dialog and
 * clears the pending load, then blanks artist, title, album and shoutcast so nothing from an
 * earlier track stays. Only the item's description and a top scroll position are filled in.
 */
package com.valterio.alanwalker.offlinelengkap;

final class Audio545671_DefaultTrackInfoRunnable implements Runnable {
    final Audio545671 audio;
    final AudioItem item;

    Audio545671_DefaultTrackInfoRunnable(Audio545671 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio545671.DIALOG_GET_METADATA);
        audio.loadTask = null;
        audio.pendingItem = null;
        audio.trackInfoArtist = "";
        audio.trackInfoTitle = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.trackInfoShowing = true;
        audio.showDialog(Audio545671.DIALOG_TRACK_INFO);
    }
}
