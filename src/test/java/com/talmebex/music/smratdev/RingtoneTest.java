/*
 * Checks that a track can be made the default ringtone, notification or alarm sound from its menu,
 * through the write-settings app op and the external storage permission with their dialogs. It
 * also checks that each refusal leaves no default behind. Every test starts with write-settings
 * refused, and canWrite and grant open the gates. Tracks are chosen with TrackInfoTest.select,
 * whose group 1, 2 or 3 picks the sound type, and the copy's expected folder comes from DIRS by
 * the same group.
 */
package com.talmebex.music.smratdev;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * DIRS and TYPES run in parallel and are indexed by group minus one.
     */
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final int[] TYPES = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
    /**
     * JUnit builds a new instance for each test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        canWrite(false);
    }

    private void canWrite(boolean allowed) {
        // MODE_ERRORED refuses and MODE_ALLOWED grants the write-settings op for this app's uid.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grant(String permission) {
        shadowOf(host.app).grantPermissions(permission);
    }

    /**
     * group must be 1 to 3; the file is named after the source track.
     */
    private static File copy(int group, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(DIRS[group - 1]), name);
    }

    /**
     * Message text of the most recent dialog.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test // With both permissions an asset (ringtone, alarm) or a remote sound (notification) is copied to its type's folder and made the default
    public void setsEachSoundAsDefault() throws Exception {
        byte[] song = {'R', 'I', 'F', 'F', 0, 1};
        // Port 0 picks a free port; the server returns the same body for any path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.start();
        try {
            grant(WRITE_EXTERNAL_STORAGE);
            canWrite(true);
            // Row 0 is the remote song.wav and row 1 the asset tone_b.wav.
            Audio585463 activity = TrackInfoTest.launch(host,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav", "FILE", "tone_b.wav", "FILE").get();
            long[] sizes = {song.length, host.app.getAssets().openFd("Audio585463/playlist_1024269_872899_585463/tone_b.wav").getLength()};
            String[] names = {"song.wav", "tone_b.wav"};
            // group % 2 picks both the row and the expected size: ringtone and alarm use row 1,
            // the asset, and notification uses row 0, the download.
            for (int group = 1; group <= 3; group++) {
                TrackInfoTest.select(activity, group, group % 2);
                host.idle();
                File file = copy(group, names[group % 2]);
                assertEquals(sizes[group % 2], file.length());
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPES[group - 1]);
                // The default's row id minus one indexes host.media, and that row's data path must
                // be the copy.
                assertEquals(file.getPath(), host.media.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
            }
        } finally {
            // Stopped in finally so a failed assertion still frees the port.
            server.stop(0);
        }
    }

    @Test // Without write-settings: rationale, settings screen, then the storage request
    public void writeSettingsLeadsToStorageRequest() {
        Audio585463 activity = host.launch().get();
        // Without write-settings, picking a notification sound first shows the rationale.
        TrackInfoTest.select(activity, 2, 0);
        assertEquals(activity.getString(R.string.write_settings_permission_request), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog opens the system settings screen for a result, with request code
        // 50.
        host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // The op is granted before the result arrives, so the re-check passes and the storage
        // request follows.
        canWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code equals the group: 2 here and 3 in the next test.
        assertEquals(2, request.requestCode);
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        grant(WRITE_EXTERNAL_STORAGE);
        // Granting completes the pending action, so the first track lands in the notifications
        // folder.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.idle();
        assertTrue(copy(2, "tone_a.wav").exists());
    }

    @Test // A refused storage permission or a cancelled rationale does nothing and drops the action
    public void refusalsDropPendingAction() {
        // Write-settings is allowed, so the alarm choice goes straight to the storage request.
        canWrite(true);
        Audio585463 activity = host.launch().get();
        TrackInfoTest.select(activity, 3, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A settings result after the denial has no pending action to resume.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        TrackInfoTest.select(activity, 1, 0);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request), message());
        // Cancelling the rationale drops the ringtone request, so the later settings result starts
        // nothing.
        rationale.cancel();
        host.idle();
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.idle();
        // No new permission request and no new dialog appeared.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertSame(rationale, ShadowDialog.getLatestDialog());
        assertFalse(copy(3, "tone_a.wav").exists() || copy(1, "tone_a.wav").exists());
    }

    @Test // A live stream, no phone radio and unmounted storage each show their toast
    public void refusalsShowToasts() throws Exception {
        grant(WRITE_EXTERNAL_STORAGE);
        canWrite(true);
        // Row 1 is marked as a live stream.
        Audio585463 activity = TrackInfoTest.launch(host, "tone_a.wav", "FILE", "http://127.0.0.1/live", "LIVE_STREAM").get();
        TrackInfoTest.select(activity, 2, 1);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        // With no phone radio, setting a ringtone is refused.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        TrackInfoTest.select(activity, 1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage unmounted, the alarm copy has nowhere to go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TrackInfoTest.select(activity, 3, 0);
        assertEquals("Unable to set the alarm sound: there is no external storage.", ShadowToast.getTextOfLatestToast());
        host.idle();
        // None of the refusals set a default for any type.
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }
}
