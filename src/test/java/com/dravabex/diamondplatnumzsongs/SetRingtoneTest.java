/*
 * Drives the track context menu's ringtone, notification and alarm entries (groups 1, 2 and 3)
 * against a Robolectric Audio520588 activity. It then checks what the set-ringtone service leaves
 * behind: the default sound URI, a MediaStore row flagged for that kind whose file matches the
 * asset's bytes, and the local broadcasts it sends. setUp mounts storage, grants write access and
 * registers a receiver before the activity starts, so RINGTONE_SET and ERROR broadcasts collect in
 * broadcasts in order. Each refusal test changes one condition: write-settings access, storage
 * permission, a stream track, unmounted storage, no telephony, or bad service input.
 */
package com.dravabex.diamondplatnumzsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The context menu's ringtone, notification and alarm entries, and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Asset folder of the playlist's files; assertSoundSet compares copies with track_one.wav
     * inside it, and the service test passes it as the AUDIO_FOLDER extra.
     */
    private static final String FOLDER = "Audio520588/playlist_960141_683406_520588";
    /**
     * Filled by the receiver registered in setUp, in delivery order; the service test idles the
     * main looper before counting it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private Audio520588 activity;

    /**
     * Order matters: storage state, the permission and the receiver are in place before the
     * activity is built, so nothing the activity starts runs without them.
     */
    @Before
    public void setUp() {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter("com.dravabex.diamondplatnumzsongs.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dravabex.diamondplatnumzsongs.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // setup() takes the activity through create, start and resume; AppHost.runServices
        // follows, the same call the tests make after a selection before checking a sound.
        activity = Robolectric.buildActivity(Audio520588.class).setup().get();
        AppHost.runServices();
    }

    /**
     * Builds a fresh menu, lets the activity fill it for the track index, and returns the first
     * item of the group, or null when the activity added none; the telephony test relies on that
     * null to prove an entry is absent.
     */
    private MenuItem entry(int group, int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int group, int track) {
        activity.onContextItemSelected(entry(group, track));
        // Idling the main looper lets posted work run, such as the toast or dialog a refusal
        // shows, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package: MODE_ALLOWED when allowed,
     * else MODE_ERRORED, the state in which the activity asks for the system screen.
     */
    private void setCanWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default sound of the type is the track's copy, a MediaStore row of that kind. */
    private void assertSoundSet(int type, String column) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        // The flag column at index 1 must be 1 and the title at index 2 must be track 0's "Song
        // One". The DATA path at index 0 must hold the same bytes as the asset, so a row pointing
        // at an empty or partial copy fails.
        try (Cursor cursor = app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, column, MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(1));
            assertEquals("Song One", cursor.getString(2));
            try (InputStream copy = new FileInputStream(cursor.getString(0));
                 InputStream asset = app.getAssets().open(FOLDER + "/track_one.wav")) {
                assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            }
        }
    }

    /**
     * A refusal shows the toast and starts no service; getNextStartedService returning null means
     * nothing was started through the app since setUp.
     */
    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void eachEntrySetsAssetTrackAsDefaultSound() throws Exception {
        // Groups 1, 2 and 3 on track 0 are the ringtone, notification and alarm entries;
        // AppHost.runServices then handles the three requests before the checks.
        select(1, 0);
        select(2, 0);
        select(3, 0);
        AppHost.runServices();

        assertSoundSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertSoundSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
        // One broadcast per request; only the last is checked for the RINGTONE_SET action.
        assertEquals(3, broadcasts.size());
        assertEquals("com.dravabex.diamondplatnumzsongs.SetRingtoneService.RINGTONE_SET", broadcasts.get(2).getAction());
    }

    @Test
    public void withoutWriteSettingsRationaleOpensSystemScreenAndFlowResumes() throws Exception {
        // With the op errored, the alarm entry shows a rationale AlertDialog instead of starting
        // the service.
        setCanWriteSettings(false);
        select(3, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts Settings.ACTION_MANAGE_WRITE_SETTINGS for a result, and still
        // no service has started.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertNull(shadowOf(app).getNextStartedService());

        // Granting the op before delivering RESULT_OK mirrors the user allowing it on that screen;
        // the activity resumes the pending alarm request from the result, without a second
        // selection.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppHost.runServices();
        assertSoundSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void storageDeniedSetsNothing() {
        // With storage access denied, the notification entry makes the activity request
        // WRITE_EXTERNAL_STORAGE. Answering PERMISSION_DENIED must leave no service started and no
        // default notification sound.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(2, 0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void streamTrackIsRefused() {
        // Track 2 is a live stream, so the ringtone entry refuses with the live-stream message
        // naming the ringtone.
        select(1, 2);
        assertRefused(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)));
    }

    @Test
    public void withoutExternalStorageIsRefused() {
        // Unmounted external storage refuses the alarm entry before any service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertRefused(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)));
    }

    @Test
    public void withoutTelephonyRingtoneEntryIsAbsentAndRefused() {
        // With phone type none, the ringtone entry (group 1) is left out while the notification
        // entry stays. A group 1 item built by hand still reaches onContextItemSelected and is
        // refused, so the check also happens on selection.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(1, 0));
        assertNotNull(entry(2, 0));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onContextItemSelected(menu.add(1, 0, 0, "ringtone"));
        assertRefused(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
    }

    @Test
    public void serviceReportsErrorForMissingAssetAndUnwritableStorage() throws Exception {
        // The service is created directly and onHandleIntent called on the test thread, skipping
        // the activity's checks so the service's own failure paths run.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        AudioItem.Builder builder = new AudioItem.Builder();
        // missing.wav is not in FOLDER, so the first call fails on reading the asset.
        builder.source = "missing.wav";
        builder.type = AudioItem.Type.ASSET;
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.AUDIO_ITEM", builder.build())
                .putExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        service.onHandleIntent(intent);

        // A regular file set as the external storage directory gives the existing track_one.wav no
        // directory to be copied into, so the second call fails on writing. putExtra replaces only
        // the AUDIO_ITEM extra and keeps the folder and type.
        File notADirectory = File.createTempFile("storage", ".txt");
        ShadowEnvironment.setExternalStorageDirectory(notADirectory.toPath());
        builder.source = "track_one.wav";
        service.onHandleIntent(intent.putExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.AUDIO_ITEM", builder.build()));
        // Idling lets the local broadcasts reach the receiver before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // Both failures send ERROR with a message starting with the alarm label. Neither sets a
        // default alarm nor leaves a row in the external audio table.
        assertEquals(2, broadcasts.size());
        for (Intent broadcast : broadcasts) {
            assertEquals("com.dravabex.diamondplatnumzsongs.SetRingtoneService.ERROR", broadcast.getAction());
            assertTrue(broadcast.getStringExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.ERROR_MESSAGE")
                    .startsWith("Unable to set the alarm sound: "));
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
