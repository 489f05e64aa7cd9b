/*
 * Runs on the IntentService worker thread and makes an item's audio the default ringtone,
 * notification or alarm sound. onHandleIntent reads the item, folder and type extras and calls
 * setSound, which checks them, picks the shared folder and opens the audio with openSource. It
 * then stores the audio with saveToFolder or saveThroughMediaStore, both of which get their media
 * store row from saveRow, and finally makes that row's uri the default. Any IOException or
 * RuntimeException on that path ends in one ERROR broadcast, so each non-null intent gets exactly
 * one of RINGTONE_SET or ERROR. Both go through LocalBroadcastManager, so only receivers in this
 * process hear them.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an item's audio (an asset under the playlist folder, or a file) into the shared folder
 * for ringtones, notification sounds or alarm sounds, registers it with the media store, makes
 * it the default sound of that type and broadcasts RINGTONE_SET, or ERROR with its reason.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name below starts with this prefix, so senders and receivers must use
     * these constants rather than literal strings.
     */
    private static final String PREFIX = "com.sampledev.alanwalker.offlinelengkap.SetRingtoneService.";

    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /**
     * Holds one of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; a missing
     * extra is read as -1, which setSound rejects.
     */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns before any broadcast, so listeners hear nothing for it.
        if (intent == null) {
            return;
        }
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        try {
            // A missing item extra comes back null, and setSound turns that into an
            // IllegalArgumentException and so into ERROR.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
            broadcaster.sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Intent error = new Intent(BROADCAST_ERROR);
            // Falls back to toString so the ERROR extra is never null; for example, a
            // NullPointerException without a message sends its class name.
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            broadcaster.sendBroadcast(error);
        }
    }

    /**
     * Order matters: validation, the values and the copy all finish before
     * setActualDefaultRingtoneUri, so a failure at any step leaves the previous default sound in
     * place.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null) {
            throw new IllegalArgumentException("No audio item");
        }
        String directoryName;
        // The type picks the public folder; any other value, including the -1 from a missing
        // extra, throws before a file is opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryName = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryName = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            throw new IllegalArgumentException("No file name in " + item.uri);
        }
        ContentValues values = new ContentValues();
        // An empty or missing title falls back to the file name, so TITLE is always set; saveRow's
        // error message relies on that.
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // Exactly one of the three flags is true. Writing the false ones as well clears flags left
        // on a reused row by an earlier call with another type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri soundUri;
        // The source is opened before the branch, and the finally closes it even when a save
        // throws; copy closes only the output stream.
        InputStream in = openSource(item, folder);
        try {
            // From Android 10 the media store writes the file into the shared folder itself and
            // refuses a path set by the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                soundUri = saveThroughMediaStore(in, directoryName, fileName, values);
            } else {
                soundUri = saveToFolder(in, directoryName, fileName, values);
            }
        } finally {
            in.close();
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    /**
     * Used before Android 10: the app writes the file itself and then records its absolute path in
     * DATA. A file of the same name in that folder is overwritten.
     */
    private Uri saveToFolder(InputStream in, String directoryName, String fileName,
            ContentValues values) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        File target = new File(directory, fileName);
        copy(in, new FileOutputStream(target));
        String path = target.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Looking the row up by absolute path makes a repeated call for the same file reuse its
        // row.
        return saveRow(values, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    }

    private Uri saveThroughMediaStore(InputStream in, String directoryName, String fileName,
            ContentValues values) throws IOException {
        // The same string is both stored and used as the lookup argument, so a repeat call for the
        // same folder and name finds the row stored before.
        String relativePath = directoryName + "/";
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // The row is obtained first because on this path the output stream is opened from the
        // row's uri, not from a file path.
        Uri soundUri = saveRow(values, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{fileName, relativePath});
        // Mode "wt" truncates, so writing over an earlier, longer copy leaves none of its bytes
        // behind.
        OutputStream out = getContentResolver().openOutputStream(soundUri, "wt");
        if (out == null) {
            throw new IOException("Cannot write " + soundUri);
        }
        copy(in, out);
        return soundUri;
    }

    // One media store row per file: the row of an earlier copy is updated, not doubled.
    private Uri saveRow(ContentValues values, String selection, String[] selectionArgs)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri soundUri = null;
        // Only _ID is read and only the first match is used; further rows with the same key are
        // left as they are.
        Cursor cursor = resolver.query(contentUri, new String[]{BaseColumns._ID},
                selection, selectionArgs, null);
        // A null cursor is treated like an empty result, so the row is inserted.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    soundUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (soundUri != null) {
            resolver.update(soundUri, values, null, null);
        } else {
            // insert returns null when the provider refuses the row; the check below turns that
            // into an IOException.
            soundUri = resolver.insert(contentUri, values);
        }
        if (soundUri == null) {
            throw new IOException("Media store refused " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return soundUri;
    }

    // Assets are looked up under the playlist folder, as the player screens open them.
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        // An asset uri is relative to the assets, with the folder put in front: folder "clips" and
        // uri "a.wav" open "clips/a.wav". A null or empty folder opens the uri as it is.
        if (item.isAsset()) {
            String assetPath = item.uri;
            if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
            }
            return getAssets().open(assetPath);
        }
        String path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
        return new FileInputStream(path);
    }

    /**
     * Closes out in every case but never in, which stays the caller's to close; bytes go across in
     * blocks of up to 8192.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String mimeType = dot >= 0 ? MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase()) : null;
        return mimeType != null ? mimeType : "audio/*";
    }
}
