/*
 * Each test builds its own AndroidSystem, opens the screen and reaches a track's context menu
 * through pick(). The first grants the storage permission up front and checks, for each of the
 * three kinds, the default URI, the MediaStore flag, the copy's folder and length, and the
 * broadcast count. The second starts with WRITE_SETTINGS refused through AppOpsManager and walks
 * through the settings screen, then the storage permission request, to a set alarm sound. The
 * third loads a saved playlist holding a live stream and checks the toasts that refuse a stream,
 * missing storage and a device without a phone.
 */
package com.sylarel.lasersounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Ringtone, notification sound and alarm: a track's context menu, the permission steps,
 * then SetRingtoneService makes a copy of the track the default sound of that kind.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    @Test
    public void eachKindOfSoundIsSetToACopyOfTheTrack() throws IOException {
        AndroidSystem system = new AndroidSystem();
        // Granted before the screen opens, so picking an item goes straight to setting the sound.
        shadowOf(system.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio238467 screen = Robolectric.buildActivity(Audio238467.class).setup().get();
        system.run();

        // Row i plays files[i]; the four arrays below are read by the same index, ringtone,
        // notification, alarm.
        String[] files = screen.getResources().getStringArray(R.array.Audio238467_track_files);
        int[] menus = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        // Each kind uses a different row, so a mixed-up copy would show in the length check.
        for (int i = 0; i < 3; i++) {
            assertTrue(pick(screen, i, menus[i]));
            system.run();

            // The default URI for that kind, read back from the settings, then queried for the
            // copy's path and its kind flag.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]);
            File copy;
            try (Cursor entry = screen.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA, flags[i]},
                    null, null, null)) {
                assertTrue(entry.moveToFirst());
                copy = new File(entry.getString(0));
                // The flag column holds 1 for the kind that was set.
                assertEquals(1, entry.getInt(1));
            }
            // The shared folder (Robolectric's getExternalStoragePublicDirectory lies outside external storage).
            assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), copy.getParentFile());
            // Same length as the asset: the whole track was copied.
            assertEquals(screen.getAssets().openFd(files[i]).getLength(), copy.length());
        }
        long set = shadowOf(system.app).getBroadcastIntents().stream()
                .filter(intent -> SetRingtoneService.BROADCAST_RINGTONE_SET.equals(intent.getAction())).count();
        // One broadcast per kind set, three in all.
        assertEquals(3, set);
    }

    @Test
    public void settingsScreenThenStoragePermissionLeadToTheSound() {
        AndroidSystem system = new AndroidSystem();
        AppOpsManager appOps = system.app.getSystemService(AppOpsManager.class);
        int uid = android.os.Process.myUid();
        // MODE_ERRORED for this app's uid and package means it may not write system settings, so
        // the screen must send the user to the settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, system.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio238467 screen = Robolectric.buildActivity(Audio238467.class).setup().get();
        system.run();

        // Row 1, alarm sound; a confirmation dialog comes first.
        assertTrue(pick(screen, 1, R.string.audio_context_menu_alarm_sound));
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        system.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).peekNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.sylarel.lasersounds"), settings.intent.getData());
        // The settings screen opens on this package's page, started for result with request code
        // 50.
        assertEquals(50, settings.requestCode);

        // Allowed before the result returns, so the screen sees the permission as granted and
        // moves on to storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, system.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        // The storage permission was not granted in this test, so it is requested next.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(system.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        system.run();
        // Once both permissions are in, the alarm sound is set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsShowTheirToasts() throws IOException {
        AndroidSystem system = new AndroidSystem();
        Playlist playlist = new Playlist();
        // Saved under the name the screen loads, before it opens, so row 0 is an asset and row 1 a
        // live stream.
        playlist.playlistId = "Audio238467/playlist_720587_667721_238467";
        playlist.items.add(new AudioItem("laser_short.wav", "Short laser", "", AudioSourceType.ASSET));
        playlist.items.add(new AudioItem("http://127.0.0.1/stream", "Radio", "", AudioSourceType.LIVE_STREAM));
        try (DataOutputStream out = new DataOutputStream(system.app.openFileOutput("Audio238467_playlist.json", 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        shadowOf(system.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio238467 screen = Robolectric.buildActivity(Audio238467.class).setup().get();
        system.run();

        assertTrue(pick(screen, 1, R.string.audio_context_menu_notification_sound));
        // A live stream can't be copied, so it is refused.
        assertEquals("Unable to set a live stream as notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, even an asset is refused; mounted again right after so the cases
        // below have storage.
        assertTrue(pick(screen, 0, R.string.audio_context_menu_alarm_sound));
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A device without a phone gets no ringtone item; the refusal shows when the phone goes
        // away while the storage permission for a ringtone is being asked.
        shadowOf(system.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is denied, so picking a ringtone asks for storage; the request is kept to
        // answer later.
        assertTrue(pick(screen, 0, R.string.audio_context_menu_ringtone));
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone the ringtone item is gone from the menu.
        assertFalse(pick(screen, 0, R.string.audio_context_menu_ringtone));
        shadowOf(system.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The refusal shows when the permission answer arrives, the phone being gone by then.
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        // Nothing was started since the last run(), so none of the refused requests reached
        // SetRingtoneService.
        assertNull(shadowOf(system.app).getNextStartedService());
    }

    /** Long-presses the row and picks the context-menu item of that title; false when it is not there. */
    private static boolean pick(Audio238467 screen, int row, int title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        // The list needs a layout pass before it has row views to long-press.
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(row).performLongClick();
        // The long press opens the context menu as the newest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their shown text against the string resource.
            if (screen.getString(title).equals(items.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return true;
            }
        }
        // Closed when the item is missing, so the menu doesn't stay open over the screen.
        menu.dismiss();
        return false;
    }
}
