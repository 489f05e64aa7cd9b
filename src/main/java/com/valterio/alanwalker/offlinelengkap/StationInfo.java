/*
 * Holds a fixed snapshot of a station's listener counts, status, bitrate and current song; every
 * field is final and songTitle is never null.
 */
package com.valterio.alanwalker.offlinelengkap;

/**
 * What a stream server's status page (or an item's own file) says about the station: the
 * fields the track info dialog shows. empty() is one shared instance that callers compare by
 * identity.
 */
public class StationInfo {
    /**
     * All zeros and an empty title. Because empty() always returns this one object, callers can
     * test for "no data" with ==, while a new instance with the same values would not match.
     */
    private static final StationInfo EMPTY = new StationInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    public final String songTitle;

    public StationInfo(int currentListeners, int serverStatus, int peakListeners,
            int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StationInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
