/*
 * Base AsyncTask for station-info loaders: subclasses supply doInBackground, the base hands the
 * result to its callback, and the static helpers read and release a MediaMetadataRetriever.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Loads a StationInfo in the background and hands it to its callback on the main thread. A
 * cancelled task delivers nothing.
 */
public abstract class LoadTask<P> extends AsyncTask<P, Void, StationInfo> {

    public interface OnFinishCallback {
        void onFinish(StationInfo stationInfo);
    }

    private final OnFinishCallback callback;

    protected LoadTask(OnFinishCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StationInfo result) {
        if (callback != null) {
            callback.onFinish(result);
        }
    }

    /**
     * The title and bitrate (kbps, as status pages give it) that a file says about itself, or
     * StationInfo.empty() when it says neither.
     */
    static StationInfo readStationInfo(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        int kbps = 0;
        if (bitrate != null) {
            try {
                // The retriever gives bits per second, so "128000" becomes 128; text that is not a
                // number gives 0.
                kbps = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                kbps = 0;
            }
        }
        if ((title == null || title.trim().length() == 0) && kbps == 0) {
            return StationInfo.empty();
        }
        // A file gives only its bitrate and title, so the other numeric fields stay 0.
        return new StationInfo(0, 0, 0, 0, 0, kbps, title != null ? title.trim() : "");
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Failures on release are printed rather than thrown, so a caller's cleanup cannot
            // fail here.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
