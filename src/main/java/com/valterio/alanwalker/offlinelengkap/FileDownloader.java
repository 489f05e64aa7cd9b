/*
 * Runs queued download intents one at a time on the IntentService worker thread, streaming each
 * one to a .part file and renaming it into place once complete. A cancel intent is handled twice.
 * onStartCommand marks the uri in the shared cancels map at once on the main thread, and the
 * running download checks that map after each read. When the cancel later reaches the queue, its
 * mark is cleared. Each outcome goes out as a local broadcast that copies the request's extras, so
 * listeners can tell which uri and path it concerns.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's extras.
 * A CANCEL for a uri stops its download if that was requested no later than the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.sampledev.alanwalker.offlinelengkap.FileDownloader.";

    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_ACCEPT_HEADER = "com.sampledev.alanwalker.offlinelengkap.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sampledev.alanwalker.offlinelengkap.extra.UNACCEPTABLE_MIME_TYPES";

    private static final int PROGRESS_INTERVAL_MS = 500;

    /**
     * uri -> time of its latest cancel request.
     */
    private static final ConcurrentHashMap<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted at once, so that the download running on the worker thread sees it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                cancels.put(fromUri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued after the mark, so onHandleIntent clears the mark in
        // queue order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Downloads requested before this cancel have been handled by now; later ones are
            // newer than it, so its mark is no longer needed.
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // remove(key, value) clears only this cancel's mark; a newer cancel for the same uri
            // stays.
            if (fromUri != null) cancels.remove(fromUri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(intent, BROADCAST_ERROR, "No uri or path to download");
            return;
        }
        // A cancel seen before starting gives CANCELLED without any network access.
        if (isCancelled(intent)) {
            broadcast(intent, BROADCAST_CANCELLED, null);
            return;
        }
        broadcast(intent, BROADCAST_DOWNLOADING, null);

        File target = new File(toPath);
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // An existing file is an error unless OVERWRITE is set.
            if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                throw new IOException("File already exists: " + toPath);
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 ends as ERROR, with the status line as the message.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            if (isUnacceptable(mimeType, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                throw new IOException("Unacceptable content type: " + mimeType);
            }
            long total = 0;
            try {
                // A missing header passes null to parseLong, which throws, so total stays 0 for an
                // unknown length.
                total = Long.parseLong(connection.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) { // length unknown
            }

            File folder = target.getParentFile();
            if (folder != null) folder.mkdirs();
            long current = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            // Bytes go to toPath.part, so the target never holds a partial download.
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancel is checked once per read of up to 8192 bytes, and the partial file is
                    // deleted.
                    if (isCancelled(intent)) {
                        out.close();
                        partial.delete();
                        broadcast(intent, BROADCAST_CANCELLED, null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    current += count;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports; after that there
                    // is at most one PROGRESS per 500 ms.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        broadcastProgress(intent, current, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The final progress always reads complete: with an unknown length, the total becomes
            // the bytes read.
            broadcastProgress(intent, current, (total > 0) ? total : current);
            // The old target is deleted only after the new data is fully written.
            if (target.exists() && !target.delete()) {
                throw new IOException("Unable to replace " + toPath);
            }
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, BROADCAST_DOWNLOADED, null);
        } catch (IOException | RuntimeException e) {
            // Any failure removes the partial file; the message falls back to the exception's
            // string when it is empty.
            partial.delete();
            String message = e.getMessage();
            broadcast(intent, BROADCAST_ERROR, (message != null && message.length() > 0) ? message : e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static boolean isCancelled(Intent intent) {
        Long cancelTime = cancels.get(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
    }

    /**
     * Compares the type without its parameters, so "text/html; charset=utf-8" is "text/html".
     */
    private static boolean isUnacceptable(String mimeType, ArrayList<String> unacceptable) {
        if (mimeType == null || unacceptable == null) return false;
        int end = mimeType.indexOf(';');
        String type = ((end >= 0) ? mimeType.substring(0, end) : mimeType).trim().toLowerCase(Locale.US);
        // Refused types are trimmed and lowercased too, so "Audio/MPEG " matches "audio/mpeg"; a
        // null list or type refuses nothing.
        for (String refused : unacceptable) {
            if (refused != null && type.equals(refused.trim().toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    private void broadcastProgress(Intent request, long current, long total) {
        Intent intent = result(request, BROADCAST_PROGRESS);
        intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, current);
        intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String action, String errorMessage) {
        Intent intent = result(request, action);
        if (errorMessage != null) intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static Intent result(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets listeners match the broadcast to its uri, path and
        // timestamp.
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        return intent;
    }
}
