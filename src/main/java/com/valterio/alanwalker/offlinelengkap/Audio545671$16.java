package com.valterio.alanwalker.offlinelengkap;

/**
 * Bound to one AudioItem, so station info is always forwarded together with that item.
 */
final class Audio545671$16 implements MetadataTask.TrackLoadListener {
    final Audio545671 audio;
    final AudioItem item;

    Audio545671$16(Audio545671 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        Audio545671.access$2900(audio, item, stationInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message in metadataError. Other codes leave it unchanged.
        if ((i == -3) || (i == -1)) {
            audio.metadataError = s;
        }

    }
}
