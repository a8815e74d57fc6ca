/*
 * Drives Audio229614's row context menu to set a track as the alarm, ringtone or notification
 * sound, and checks what follows. A choice first passes the write-settings screen and the storage
 * permission prompt, each opened from a confirmation dialog. The test then lets the host run what
 * was started. It checks three things: the local broadcasts collected in results, the rows that
 * MediaStoreRows records, and the default sound URI that RingtoneManager reports. openScreen sets
 * up storage, the media provider and the bound host before it builds the screen, so the screen
 * starts against them.
 */
package com.mivorio.dev677517.app711689;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as the ringtone, notification or alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private Host host;
    private Audio229614 screen;
    private MediaStoreRows mediaStore;

    @Before
    public void openScreen() {
        // As on a device, the shared Ringtones, Notifications and Alarms folders lie in external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Points the public directories at external storage, so the Alarms folder checked in the
        // first test resolves under it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Registers MediaStoreRows under the media authority, so the app's media inserts and
        // deletes land in its rows list.
        mediaStore = Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        host = Host.bound();
        screen = Robolectric.buildActivity(Audio229614.class).setup().get();
        // Runs what the screen started while connecting, then clears started, so later checks see
        // only starts caused by a test.
        host.run();
        host.started.clear();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent filter matches only if it holds every category of the intent, so broadcasts
        // that carry the default category are still caught.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void alarmFromRowMenuThroughBothPermissionsBecomesTheDefault() throws Exception {
        // With write settings refused and the storage rationale wanted, the alarm choice must pass
        // both prompts in turn.
        allowWriteSettings(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowActivity shadow = shadowOf(screen);

        pick(1, R.string.audio_context_menu_alarm_sound);
        // The first confirmation leads to the system write-settings screen for this package, as
        // the next two asserts show.
        confirm();
        Intent settings = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The grant is set before the OK result arrives, so the screen sees it allowed once it
        // resumes the flow.
        allowWriteSettings(true);
        shadow.receiveResult(settings, Activity.RESULT_OK, null);

        confirm(); // the storage rationale
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting storage starts the work, and running the host lets it copy the file and
        // broadcast.
        host.run();

        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), results);
        // One insert means one row, which MediaStoreRows numbers 1; that id forms the expected
        // alarm URI below.
        assertEquals(1, mediaStore.rows.size());
        ContentValues row = mediaStore.rows.get(0);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), copy.getParentFile());
        try (InputStream in = app.getAssets().open("Audio229614/playlist_1/tone_e.wav")) {
            // Row 1's asset is tone_e.wav, so the copy must match it byte for byte.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Only the alarm slot changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void writeSettingsRefusedSetsNothing() {
        allowWriteSettings(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, R.string.audio_context_menu_ringtone);
        confirm();
        ShadowActivity shadow = shadowOf(screen);
        // Cancelling the settings screen must stop the flow before the storage request and before
        // any work starts.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        host.run();

        assertTrue(host.started.isEmpty());
        assertNull(shadow.getLastRequestedPermission());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusalsShowTheirToasts() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 4 is refused with the live-stream toast for the notification sound.
        pick(4, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // The ringtone entry was offered while the phone had service, then the service is gone.
        MenuItem ringtone = entry(0, R.string.audio_context_menu_ringtone);
        TelephonyManager phone = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The entry taken while the phone had service is now refused with the wifi toast, and a
        // fresh menu no longer offers it.
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(entry(0, R.string.audio_context_menu_ringtone));

        // Read-only storage counts as no external storage for the alarm choice.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // None of the refusals may start work.
        host.run();
        assertTrue(host.started.isEmpty());
    }

    /** Plays the system's write-settings grant for this app (Settings.System.canWrite reads it). */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for a refusal; MODE_ALLOWED grants the permission.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private MenuItem entry(int row, int title) {
        return Host.menuEntry(screen, row, title);
    }

    private void pick(int row, int title) {
        // Idling runs what the selection posted, such as a dialog or a toast.
        screen.onContextItemSelected(entry(row, title));
        Host.idle();
    }

    /**
     * The media store's part as a legacy (path-keyed) store: Robolectric's FakeMediaProvider keys
     * deletes on an item id and throws when a collection delete matches nothing.
     */
    public static class MediaStoreRows extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy of the values, so later changes by the caller do not alter the
            // recorded row.
            rows.add(new ContentValues(values));
            // Ids follow the list size, so the first insert returns the URI ending in /1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            int before = rows.size();
            // Matches on the DATA path in the first argument, so callers must pass it there; a
            // delete that matches nothing returns 0 instead of throwing.
            rows.removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        // Clicks the latest dialog's positive button, then idles so the work it posts runs before
        // the next step.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }
}
