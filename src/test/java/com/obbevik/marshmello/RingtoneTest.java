/*
 * Robolectric tests that pick the ringtone, notification and alarm entries from a row's context
 * menu on three screens, then check the system default sounds, MediaStore rows and
 * SetRingtoneService broadcasts that follow. ENTRIES ties each menu group to its RingtoneManager
 * type, public folder and MediaStore flag column. SCREENS gives each screen's chime row, so the
 * loops run every pair through the same steps. setUp reads the chime bytes, mounts external
 * storage, grants storage permission and starts recording broadcasts. Tests then take away one
 * condition at a time (storage permission, write-settings, mounted storage, phone service) and
 * check what is or isn't set.
 */
package com.obbevik.marshmello;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound: the context-menu entries through the
 * write-settings and storage-permission flows to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Shared prefix of the service's broadcast actions and extra keys. The receiver strips it, so
     * entries read RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.obbevik.marshmello.SetRingtoneService.";
    /** Menu group, RingtoneManager type, public folder and MediaStore flag of each entry. */
    private static final Object[][] ENTRIES = {
            {1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
            {2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
            {3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};

    /** Each screen with its chime.wav row. */
    private static final Object[][] SCREENS = {{Audio626286.class, 0}, {Audio626507.class, 2}, {Audio626509.class, 0}};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Bytes of the asset, compared with the file the service writes.
     */
    private byte[] chime;

    @Before
    public void setUp() throws Exception {
        // A relative path, resolved against the working directory the tests run in.
        chime = Files.readAllBytes(Paths.get("src/main/assets/chime.wav"));
        // Mounted storage and granted permission are the starting state that each test changes
        // from.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        Host.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Object[] screen) throws Exception {
        // The Playlists screen expands its mix playlist from the host's server.
        try (LocalServer server = screen[0] == Audio626509.class ? AppStart.hostServer() : null) {
            // try-with-resources accepts a null resource and skips closing it, so the other
            // screens launch with no server.
            Activity activity = Host.launch((Class<? extends Activity>) screen[0]).get();
            // Waits for rows, so the context-menu lookups that follow find a child view at the row
            // index.
            Host.waitFor(() -> ScreensTest.rowTitles(activity).size() > 0, 20000);
            return activity;
        }
    }

    /** The row's context menu, as its long press creates it. */
    private static ContextMenuBuilder contextMenu(Activity screen, int row) {
        // Builds the menu the row view would show on a long press, without any touch event.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** Selects the entry of the group (1 ringtone, 2 notification, 3 alarm) in the row's menu. */
    private static void select(Activity screen, int row, int group) {
        ContextMenuBuilder menu = contextMenu(screen, row);
        // Sends the group's first item to the activity's onContextItemSelected, as a tap would. A
        // menu without that group fails the test.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("No entry " + group);
    }

    private void awaitBroadcasts(int count) throws Exception {
        // Waits for at least count broadcasts; the tests compare the exact list afterwards.
        assertTrue(Host.waitFor(() -> broadcasts.size() >= count, 20000));
    }

    /** Asserts that the type's default is a MediaStore entry flagged for it in its folder. */
    private void assertDefault(Object[] entry, byte[] content) throws Exception {
        // The type's default is a content URI. The query reads its file path and the type's flag
        // column.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, (Integer) entry[1]);
        try (Cursor c = app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, (String) entry[3]}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File file = new File(c.getString(0));
            // The file must sit directly in the type's public folder, for example Ringtones for
            // TYPE_RINGTONE.
            assertEquals(entry[2], file.getParentFile().getName());
            // The flag column for this type must be 1.
            assertEquals(1, c.getInt(1));
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        }
    }

    private void assertNothingSet() {
        // No service was started, and after Host.pump lets pending work run the ringtone default
        // is still unset.
        assertNull(shadowOf(app).peekNextStartedService());
        Host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void eachEntryOfEachScreenSetsTheDefaultSoundOfItsType() throws Exception {
        // Three screens times three entries makes nine selections. The list is cleared before each
        // one, so each selection must give exactly one RINGTONE_SET.
        for (Object[] screen : SCREENS) {
            Activity activity = launch(screen);
            for (Object[] entry : ENTRIES) {
                broadcasts.clear();
                select(activity, (Integer) screen[1], (Integer) entry[0]);
                awaitBroadcasts(1);
                // The message names the screen class and the folder, showing which pair failed.
                assertEquals(screen[0] + " " + entry[2], "[RINGTONE_SET]", broadcasts.toString());
                assertDefault(entry, chime);
            }
        }
    }

    @Test
    public void aRemoteFileIsDownloadedOrTakenFromTheCache() throws Exception {
        try (LocalServer server = AppStart.hostServer()) {
            Audio626286 screen = Host.launch(Audio626286.class).get();
            // Row 1 of Audio626286 is a file fetched from the host server, and its bytes must
            // match the chime asset.
            select(screen, 1, 1);
            awaitBroadcasts(1);
            assertDefault(ENTRIES[0], chime);
        }
        // Not served: only the file that the cache holds can give these bytes.
        String url = "http://localhost:47800/audio/cached.mp3";
        AudioCacheMap map = new AudioCacheMap(1024, null);
        String path = map.createFilePath(url);
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), new byte[]{1, 2, 3});
        map.setFilePath(url, path);
        // Marked as downloaded, so the service has to take the cached file's bytes.
        map.setDownloaded(url, true);
        // The screens' own map is kept and put back in finally, so later tests see it again.
        AudioCacheMap screensMap = AudioCacheService.getCacheMap("audio_cache.dat");
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        try {
            // Started directly, with no screen and no folder. Type 1 is the value of
            // RingtoneManager.TYPE_RINGTONE.
            startService(new AudioItem("Cached", null, url, AudioItem.TrackType.FILE), null, 1);
            // Two, because the download above already put one broadcast in the list.
            awaitBroadcasts(2);
            assertDefault(ENTRIES[0], new byte[]{1, 2, 3});
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", screensMap);
        }
    }

    private void startService(AudioItem item, String folder, int type) {
        // Extras: the item, the folder it is looked up under (null for none) and the
        // RingtoneManager type.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
    }

    @Test
    public void aFailedStepSendsErrorAndLeavesNothingSet() throws Exception {
        try (LocalServer server = AppStart.hostServer()) {
            // Both requests are expected to fail and send ERROR: the first on this download, the
            // second on the asset lookup.
            startService(new AudioItem("Gone", null, "http://localhost:47800/audio/gone.mp3",
                    AudioItem.TrackType.FILE), null, 1);
            // The asset is looked up under the playlist's folder.
            startService(new AudioItem("Chime", null, "chime.wav", AudioItem.TrackType.ASSET), "music", 1);
            awaitBroadcasts(2);
        }
        assertEquals("[ERROR, ERROR]", broadcasts.toString());
        assertNothingSet();
        // No audio row was added to external MediaStore, so a failed step leaves no partial entry.
        try (Cursor c = app.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void storagePermissionDeniedSetsNothingGrantedSetsThePendingRow() throws Exception {
        // Storage stays denied for the whole test, so every selection asks for it.
        shadowOf(app).denyPermissions(STORAGE);
        for (Object[] screenRow : SCREENS) {
            Activity screen = launch(screenRow);
            // Denied first, then granted, on the same row. Only the grant leads to a broadcast.
            for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
                select(screen, (Integer) screenRow[1], 1);
                // The last request asks for storage as its first permission.
                assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
                // The system's answer, delivered as Android does (it also ends the pending request).
                shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
                if (answer == PackageManager.PERMISSION_DENIED) {
                    assertNothingSet();
                }
            }
            // One RINGTONE_SET, from the granted answer, for the row selected just before it.
            awaitBroadcasts(1);
            assertDefault(ENTRIES[0], chime);
            // Clears the ringtone default so the next screen starts with none.
            Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, null);
            broadcasts.clear();
        }
    }

    /** Settings.System.canWrite reads the app's WRITE_SETTINGS app-op. */
    private void allowWriteSettings(boolean allowed) {
        // Refusal uses MODE_ERRORED; allowing uses MODE_ALLOWED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void writeSettingsRefusedSetsNothingAllowedContinues() throws Exception {
        for (Object[] screenRow : SCREENS) {
            Activity screen = launch(screenRow);
            for (boolean allowed : new boolean[]{false, true}) {
                // Refused before each selection, so every pass goes through the dialog and the
                // settings screen. The real answer is set only just before the result returns.
                allowWriteSettings(false);
                select(screen, (Integer) screenRow[1], 1);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Host.pump();
                Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
                // The dialog's OK opens the system write-settings screen for a result.
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
                allowWriteSettings(allowed);
                // The result carries no data, so only the app-op mode set just above decides
                // whether the ringtone is set.
                shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
                if (!allowed) {
                    assertNothingSet();
                }
            }
            awaitBroadcasts(1);
            assertDefault(ENTRIES[0], chime);
            Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, null);
            broadcasts.clear();
        }
    }

    @Test
    public void aRationaleDialogAsksAgainOnOk() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        // With a rationale due, the app shows a dialog first, and the request follows only after
        // OK.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        for (Object[] screenRow : SCREENS) {
            Activity screen = launch(screenRow);
            // Group 2 is the notification entry.
            select(screen, (Integer) screenRow[1], 2);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.pump();
            // The request code is 2, the same number as the notification entry's group.
            assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        }
    }

    @Test
    public void refusalsGiveTheirToastAndSetNothing() throws Exception {
        // Row 2 of Audio626286 and row 0 of Audio626507 are live streams, which the app refuses
        // with the live-stream toast.
        for (Object[] screenRow : new Object[][]{{Audio626286.class, 2}, {Audio626507.class, 0}}) {
            Activity screen = launch(screenRow);
            select(screen, (Integer) screenRow[1], 1);
            assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                    ShadowToast.getTextOfLatestToast());
            assertNothingSet();
        }
        // Unmounted storage: every screen's chime row is refused with the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        for (Object[] screenRow : SCREENS) {
            Activity screen = launch(screenRow);
            select(screen, (Integer) screenRow[1], 1);
            assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
                    ShadowToast.getTextOfLatestToast());
            assertNothingSet();
        }
    }

    @Test
    public void withoutPhoneServiceThereIsNoRingtoneEntry() throws Exception {
        // With PHONE_TYPE_NONE the menu must lack group 1 (ringtone) but still offer groups 2 and
        // 3.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (Object[] screenRow : SCREENS) {
            Activity screen = launch(screenRow);
            ContextMenuBuilder menu = contextMenu(screen, (Integer) screenRow[1]);
            List<Integer> groups = new ArrayList<Integer>();
            for (int i = 0; i < menu.size(); i++) {
                groups.add(menu.getItem(i).getGroupId());
            }
            assertTrue(groups.toString(), !groups.contains(1) && groups.contains(2) && groups.contains(3));
        }
    }
}
