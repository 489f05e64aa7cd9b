/*
 * Opens Audio545671 with external storage mounted and storage write permission granted, then picks
 * entries from a row's context menu. It checks the SetRingtoneService request each choice starts,
 * the bytes copied into the media store and the default sound that gets set, the refusal for the
 * live stream, and the two permission steps that come before any request. The content resolver's
 * output streams for chosen media rows are replaced by in-memory buffers, so the copied bytes can
 * be compared with the bundled assets.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Setting a row's track as a sound from its context menu (Audio545671), with the checks made first. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final AppHost host = new AppHost();
    private Audio545671 activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both conditions hold by default, so only the permission test has to take them away.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(Audio545671.class).setup().get();
    }

    @Test
    public void ringtoneAndAlarmSoundBecomeTheCopiedTracks() throws Exception {
        // The media store rows that the copies get, in order.
        ByteArrayOutputStream ringtone = copyInto(1);
        ByteArrayOutputStream alarm = copyInto(2);
        // Row 0 holds track_1.wav and row 1 holds track_2.wav; each choice starts
        // SetRingtoneService, which runStartedServices then runs.
        choose(0, R.string.audio_context_menu_ringtone);
        host.runStartedServices();
        choose(1, R.string.audio_context_menu_alarm_sound);
        host.runStartedServices();
        // Each copy took the next media row, so the ringtone points at row 1 and the alarm at row
        // 2.
        assertEquals(mediaRow(1), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(asset("Audio545671/track_1.wav"), ringtone.toByteArray());
        assertEquals(mediaRow(2), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        assertArrayEquals(asset("Audio545671/track_2.wav"), alarm.toByteArray());
    }

    @Test
    public void liveStreamIsRefused() {
        // Row 4 is the live stream; it is turned away with a toast before any service starts.
        choose(4, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(ringtoneRequest());
    }

    @Test
    public void actionWaitsForWriteSettingsThenForStorage() {
        // Storage permission is withdrawn and the write-settings app op is set to errored, so the
        // action is held back by both checks.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(2, R.string.audio_context_menu_notification_sound);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog's positive button opens the system write-settings screen for a result, aimed
        // at this package's URI.
        dialog.findViewById(android.R.id.button1).performClick();
        AppHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        assertNull(ringtoneRequest());

        // The op is now allowed; even a cancelled result makes the screen check again, and it
        // moves on to the storage request.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        assertNull(ringtoneRequest());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A granted storage result completes the held action: row 2, Tone E5, set as a
        // notification sound.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent request = ringtoneRequest();
        assertEquals("Tone E5", ((AudioItem) request.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    private void choose(int row, int menuItem) {
        AppHost.chooseFromRowMenu((RecyclerView) activity.findViewById(R.id.recycler), row, activity.getString(menuItem));
    }

    /**
     * Returns the first SetRingtoneService intent among all those started, or null when there is
     * none.
     */
    private Intent ringtoneRequest() {
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static Uri mediaRow(long id) {
        // For example, id 1 gives the external audio media URI with /1 appended.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    private ByteArrayOutputStream copyInto(long id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Anything the app writes to that URI through the resolver ends up in the returned buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(mediaRow(id), out);
        return out;
    }

    private byte[] asset(String path) throws Exception {
        try (InputStream in = activity.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }
}
