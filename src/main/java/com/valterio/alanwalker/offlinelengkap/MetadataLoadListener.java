/*
 * Forwards one track's metadata task results to Audio567704: station info goes to onTrackInfoReady
 * together with the track, and HTML from some failed responses is kept in lastBadHtml.
 */
package com.valterio.alanwalker.offlinelengkap;

final class MetadataLoadListener implements MetadataTask.TrackLoadListener {
    final Audio567704 outer;
    final AudioItem track;

    MetadataLoadListener(final Audio567704 outer, final AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onStationInfoLoaded(final StationInfo stationInfo) {
        outer.onTrackInfoReady(track, stationInfo);
    }

    @Override
    public final void onHtmlLoaded(final String html, final int responseCode) {
        // Only response codes -3 and -1 store the HTML. Other codes leave lastBadHtml unchanged.
        if (responseCode == -3 || responseCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
