/*
 * IntentService worker that saves a cache map to disk while in the foreground. onStartCommand
 * promotes the service before each request is queued. onHandleIntent serialises the published map
 * and writes it through write, then reports with a local broadcast. write and createNotification
 * are also used by AudioCacheUpdater.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService published in its cacheMaps under FILENAME to the
 * app file of that name, and broadcasts SAVED, CANCELLED (no map is published under the name any
 * more) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.sampledev.alanwalker.offlinelengkap.AudioCacheSaver.";

    public static final String BROADCAST_SAVED = PREFIX + "broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each start goes to the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must follow startForegroundService promptly or the system treats the service as failing.
        // It comes before super so it runs even for a null intent.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this, android.R.drawable.ic_menu_save));
        // super queues the intent for the worker thread and returns its restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map is read at the moment of saving, so changes made after the save was requested
        // are included.
        AudioCacheMap audioCache = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_SAVED;
        if (audioCache == null) {
            // Nothing is written, so the file keeps its previous contents.
            action = BROADCAST_CANCELLED;
        } else {
            try {
                write(this, filename, audioCache);
            } catch (IOException | JSONException | RuntimeException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed here, whereas the loader copies all request extras.
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The file is written beside its place first and then moved there, so that a reader never
     * sees half of it.
     */
    static void write(Context context, String filename, AudioCacheMap audioCache) throws IOException, JSONException {
        // Serialising first means a JSON failure leaves the file untouched and no temp file
        // behind.
        byte[] data = audioCache.toJson().getBytes("UTF-8");
        File file = context.getFileStreamPath(filename);
        // The temp file goes in the same folder as the target, so renameTo is a move within one
        // file system. createTempFile rejects a filename shorter than three characters with
        // IllegalArgumentException, which onHandleIntent reports as ERROR.
        File temp = File.createTempFile(filename, ".tmp", file.getParentFile());
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // If the rename fails, the temp file is removed and the old file is left as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * The notification a cache worker shows while it runs in the foreground, on the channel that
     * AudioCacheService makes.
     */
    static Notification createNotification(Context context, int icon) {
        // setOnlyAlertOnce stops repeated starts, which post the same notification id again, from
        // alerting each time.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(icon)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
