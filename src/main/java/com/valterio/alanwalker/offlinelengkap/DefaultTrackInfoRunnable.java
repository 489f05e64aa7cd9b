/*
 * Fills the track info fields of Audio567704 for a track with no looked-up metadata, using only
 * its title and description, clearing artist, album, year and shoutcast, then swaps progress
 * dialog 3 for info dialog 2.
 */
package com.valterio.alanwalker.offlinelengkap;

final class DefaultTrackInfoRunnable implements Runnable {
    final Audio567704 outer;
    final AudioItem track;

    DefaultTrackInfoRunnable(final Audio567704 outer, final AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void run() {
        outer.removeDialog(3); //track info progress dialog
        // Clearing the task and item marks that no track info lookup is pending any more.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2); //track info dialog
    }
}
