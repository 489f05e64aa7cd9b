/*
 * Single callback that receives a finished track info lookup's result.
 */
package com.valterio.alanwalker.offlinelengkap;

/**
 * Receives the result of a track info lookup (null when nothing was found).
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
