/*
 * Delivers a finished track info lookup to Audio567704: it closes progress dialog 3, clears the
 * pending task and item, fills the info fields from the result and the track, resets scrolling and
 * opens dialog 2.
 */
package com.valterio.alanwalker.offlinelengkap;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio567704 outer;
    final AudioItem track;

    TrackInfoLoadListener(final Audio567704 outer, final AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3); //track info progress dialog
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = track.title;
        // A null result is shown like a track without metadata, with empty artist, album and year,
        // matching DefaultTrackInfoRunnable.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        // Resets scrolling so the new dialog starts at the top instead of a previous track's
        // position.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2); //track info dialog
    }
}
