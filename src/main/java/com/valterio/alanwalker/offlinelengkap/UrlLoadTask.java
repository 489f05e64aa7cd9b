/*
 * Points a MediaMetadataRetriever at the uri on the task's background thread and hands it to
 * LoadTask's readStationInfo, then to release in every case. A missing uri or any runtime failure
 * gives the shared StationInfo.empty(), which callers can test by identity.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the embedded title and bitrate of an item that is not an asset (an http(s) URL, a file
 * path or a file: uri) into a StationInfo, or StationInfo.empty() when it holds neither.
 */
public class UrlLoadTask extends LoadTask<String> {

    public UrlLoadTask(OnFinishCallback callback) {
        super(callback);
    }

    @Override
    protected StationInfo doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return StationInfo.empty();
        }
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
            return readStationInfo(retriever);
        } catch (RuntimeException e) {
            return StationInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
