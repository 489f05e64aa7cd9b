/*
 * Requests are handled one at a time on IntentService's worker thread. Each one parses a JSON
 * cache file, hands the map to AudioCacheService and answers with a local broadcast. The broadcast
 * echoes the request extras, so the receiver can tell which file and which purpose it was for.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file named FILENAME into a new cache map, publishes it in AudioCacheService's
 * cacheMaps under that name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. The broadcasts
 * carry the request's extras: FILENAME and, for a merge, MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.sampledev.alanwalker.offlinelengkap.AudioCacheLoader.";

    public static final String BROADCAST_LOADED = PREFIX + "broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service can be handed a null intent; nothing is loaded or broadcast then.
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = BROADCAST_LOADED;
        try {
            // The map is published only when reading succeeds; on any failure cacheMaps keeps what
            // it held before.
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // A directory with the name counts as not found, the same as an absent file.
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            // The whole file is read into memory in 8 KB chunks, because fromJson needs the
            // complete text.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) data.write(buffer, 0, count);
        } finally {
            in.close();
        }
        // The capacity is taken from AudioCacheService at load time, so a file with more entries
        // than that loses its earliest entries, and their files, while it is parsed.
        return AudioCacheMap.fromJson(data.toString("UTF-8"), AudioCacheService.getMaxCacheItems());
    }
}
