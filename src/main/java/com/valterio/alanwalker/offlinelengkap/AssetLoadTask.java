/*
 * Background task that pulls metadata out of a packaged asset with MediaMetadataRetriever. The
 * readStationInfo and release helpers and the finish callback come from LoadTask.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title and bitrate of an asset into a StationInfo, or StationInfo.empty()
 * when the asset holds neither. The descriptor is closed afterwards.
 */
public class AssetLoadTask extends LoadTask<AssetFileDescriptor> {

    public AssetLoadTask(OnFinishCallback callback) {
        super(callback);
    }

    @Override
    protected StationInfo doInBackground(AssetFileDescriptor... params) {
        // A missing or null descriptor gives the empty result instead of an exception.
        if (params == null || params.length == 0 || params[0] == null) {
            return StationInfo.empty();
        }
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's slice, because an asset
            // descriptor can point into the packed APK file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readStationInfo(retriever);
        } catch (RuntimeException e) {
            return StationInfo.empty();
        } finally {
            // Runs on success and failure alike, so both the retriever and the descriptor are
            // always freed.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
