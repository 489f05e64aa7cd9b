/*
 * Receives MetadataTask results for one track. Station info goes on to the activity's
 * showTrackInfo, and error HTML is kept in the activity's lastBadHtml.
 */
package com.valterio.alanwalker.offlinelengkap;

/**
 * Bound to one AudioItem, so station info is always forwarded together with that item.
 */
final class Audio545671_MetadataLoadListener implements MetadataTask.TrackLoadListener {
    final Audio545671 audio;
    final AudioItem item;

    Audio545671_MetadataLoadListener(Audio545671 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStationInfoLoaded(StationInfo stationInfo) {
        // The item passed is the one captured at construction, not whatever the activity holds as
        // pending.
        audio.showTrackInfo(item, stationInfo);
    }

    @Override
    public final void onHtmlLoaded(String html, int responseCode) {
        // Only codes -3 and -1 store the message in lastBadHtml. Other codes leave it unchanged.
        if ((responseCode == -3) || (responseCode == -1)) {
            audio.lastBadHtml = html;
        }

    }
}
