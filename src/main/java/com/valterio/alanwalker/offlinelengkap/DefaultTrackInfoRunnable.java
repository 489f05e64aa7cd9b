package com.valterio.alanwalker.offlinelengkap;

/**
 * Fallback that shows the track info dialog with only the title and description, leaving every
 * looked-up field blank.
 */
final class DefaultTrackInfoRunnable implements Runnable {
    final Audio567704 outer;
    final AudioItem track;

    DefaultTrackInfoRunnable(final Audio567704 f, final AudioItem t) {
        outer = f;
        track = t;
    }

    @Override
    public final void run() {
        outer.removeDialog(3); //track info progress dialog
        Audio567704.access$4500(outer);
        Audio567704.access$4700(outer);
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        Audio567704.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2); //track info dialog
    }
}
