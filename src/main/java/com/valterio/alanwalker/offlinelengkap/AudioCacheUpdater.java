/*
 * IntentService worker that runs in the foreground for each request. It takes the cache from
 * memory when AudioCacheService has it published, otherwise from disk, then applies three setters
 * in a fixed order. The result is written with AudioCacheSaver.write.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, stored at PATH) in the cache named
 * AUDIO_CACHE_FILENAME: in its map in AudioCacheService's cacheMaps when it is there, else in
 * the one read from its file (or a new one), and writes that cache to its file. Broadcasts SAVED
 * or ERROR with the request's extras, so that autoplay ones reach AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.sampledev.alanwalker.offlinelengkap.AudioCacheUpdater.";

    public static final String ACTION_SET_DOWNLOADED = PREFIX + "action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = PREFIX + "broadcast.SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so each start goes to the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses its own notification id and a download-done icon, so it can run in the foreground
        // alongside AudioCacheSaver without replacing that notification.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this, android.R.drawable.stat_sys_download_done));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action = BROADCAST_SAVED;
        try {
            // Missing extras go through the catch below, so the caller still gets ERROR.
            if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
                throw new IllegalArgumentException("No cache, key or path");
            }
            AudioCacheMap audioCache = AudioCacheService.getCacheMap(filename);
            if (audioCache == null) {
                // A map read from disk is not published to cacheMaps; it is only updated and
                // written back.
                try {
                    audioCache = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, the cache starts empty with the service's capacity.
                    audioCache = new AudioCacheMap(AudioCacheService.getMaxCacheItems(), null);
                }
            }
            // setPath must come first, because for a new path it clears cached and setCached then
            // sets it again. In the reverse order the entry would end up not cached.
            audioCache.setPath(key, path);
            audioCache.setCached(key, true);
            audioCache.setState(key, CacheItem.CacheState.DOWNLOADED);
            // When the map is the published one, the change is already visible in memory before
            // the write, and a failed write leaves it changed there.
            AudioCacheSaver.write(this, filename, audioCache);
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
