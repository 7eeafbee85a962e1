/*
 * Drives the audio cache from the row context menus of the three screens under Robolectric, and
 * checks the cache map, the files on disk and the row status that result. Each test launches a
 * screen through Host, picks a menu entry by its group id with choose, then polls with
 * Host.waitFor until the cache map reports the expected state, because downloads finish on other
 * threads. The helpers read the shared map registered under audio_cache.dat, so each test relies
 * on Host emptying that registry for a new application. The last tests feed the downloader bad
 * responses and use AudioCacheMap directly for name lookup, merging and capacity.
 */
package com.obbevik.marshmello;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio cache through the screens' row menus: download, cancel, delete, the cache sync, the
 * cache file kept over a restart and an old per-screen file merged; then the downloader's refusals
 * and the cache map's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Both URLs name port 47800, the port LocalServer binds, so a download here can only succeed
     * while some server on that port is open.
     */
    private static final String EVENING = "http://localhost:47800/audio/evening.mp3";
    private static final String MORNING = "http://localhost:47800/audio/morning.mp3";
    /**
     * Prefix of the downloader's broadcast actions; the tests append PROGRESS or ERROR and listen
     * for the whole action.
     */
    private static final String DOWNLOADER = "com.obbevik.marshmello.FileDownloader.broadcast.";

    /**
     * Looked up on each call instead of held, because the registry entry can be replaced or set to
     * null (the restart test does so) and a held reference would go stale.
     */
    private static AudioCacheMap cache() {
        return AudioCacheService.getCacheMap("audio_cache.dat");
    }

    /**
     * True only when the map marks the URL downloaded and the file at its path really exists, so
     * an entry whose file is gone does not count; the null check covers the time before any screen
     * has registered a map.
     */
    private static boolean downloaded(String url) {
        return cache() != null && cache().isDownloaded(url) && new File(cache().getFilePath(url)).exists();
    }

    /** The row's context menu as the screen and its adapter fill it. */
    private static ContextMenuBuilder menu(Activity screen, int row) {
        // Building the menu from the row's view runs the same creation callbacks a long press
        // would, so the entries match what a user sees.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** The groups of the row's cache and playback entries (11 and up), in menu order. */
    private static List<Integer> cacheEntries(Activity screen, int row) {
        ContextMenuBuilder menu = menu(screen, row);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            // Groups under 11 are left out, so the list holds only the entries whose presence
            // changes with the download or playback state.
            if (menu.getItem(i).getGroupId() >= 11) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    /**
     * Rebuilds the menu on every call so it reflects the row's current state, and hands the first
     * item of the group to the screen's handler as a selection would; the test fails when the row
     * offers no such entry.
     */
    private static void choose(Activity screen, int row, int group) {
        ContextMenuBuilder menu = menu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        fail("no entry " + group + " on row " + row);
    }

    /** The row's status line once the list has drawn its latest data. */
    private static String status(Activity screen, int row) {
        // Advancing the main looper 50 ms first lets the adapter draw updates posted by broadcasts
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_status)).getText().toString();
    }

    private static List<Intent> listen(String action) {
        final List<Intent> got = new ArrayList<Intent>();
        // The filter carries the default category so that broadcasts setting it still match, since
        // a filter must hold every category of an intent.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        got.add(intent);
                    }
                }, filter);
        // The list fills on the main thread as the looper runs, so callers read it only after
        // waitFor or status has pumped.
        return got;
    }

    /**
     * Reads the screen's private AsyncTask field by name through reflection; false while the field
     * is null or the task has not finished, and a wrong field name throws.
     */
    private static boolean syncDone(Activity screen, String field) throws Exception {
        java.lang.reflect.Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        AsyncTask task = (AsyncTask) f.get(screen);
        return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
    }

    @Test
    public void downloadPutsTheFileOnDiskAndMarksItDownloaded() throws Exception {
        // The bytes expected in the cached file; assertDownloads compares them with what the
        // download wrote for both URLs.
        byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/chime.wav"));
        try (LocalServer server = AppStart.hostServer()) {
            assertDownloads(Host.launch(Audio626286.class).get(), 1, EVENING, audio);
            assertDownloads(Host.launch(Audio626507.class).get(), 1, MORNING, audio);
        }
    }

    private static void assertDownloads(Activity screen, int row, String url, byte[] audio) throws Exception {
        // Before the download the row offers groups 11, 12 and 14; choosing 12 starts it, and
        // afterwards only 14 and 19 remain, so the menu must follow the state.
        assertEquals(Arrays.asList(11, 12, 14), cacheEntries(screen, row));
        List<Intent> progress = listen(DOWNLOADER + "PROGRESS");
        choose(screen, row, 12);
        // waitFor pumps service starts between checks, which is what lets the cache service run;
        // 20 s bounds the poll.
        assertTrue(Host.waitFor(() -> downloaded(url), 20000));
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(cache().getFilePath(url))));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getDownloadState(url));
        assertEquals("Downloaded", status(screen, row));
        assertEquals(Arrays.asList(14, 19), cacheEntries(screen, row));
        // The final PROGRESS broadcast must report progress and total both equal to the file
        // length, for a file of N bytes both extras read N; get throws if no progress arrived.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(audio.length, last.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(audio.length, last.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // Binds the port itself instead of using LocalServer so the body can trickle slowly enough
        // to cancel mid-transfer: 1000 chunks of 1000 bytes with 20 ms pauses take about 20 s to
        // reach the declared length of 1000000.
        try (ServerSocket server = new ServerSocket(LocalServer.PORT, 5, InetAddress.getByName("localhost"))) {
            new Thread(() -> {
                // Trickles a long body until the downloader hangs up.
                try (Socket client = server.accept()) {
                    OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 1000000\r\n\r\n").getBytes());
                    for (int i = 0; i < 1000; i++) {
                        out.write(new byte[1000]);
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    // A write fails once the downloader closes the connection, and the thread
                    // simply ends.
                    return;
                }
            }).start();
            Audio626286 screen = Host.launch(Audio626286.class).get();
            choose(screen, 1, 12);
            // Waiting for DOWNLOADING first makes the cancel hit a transfer in progress; meanwhile
            // the row offers groups 13 and 14, and 13 cancels.
            assertTrue(Host.waitFor(() -> cache().getDownloadState(EVENING) == CacheItem.CacheState.DOWNLOADING, 20000));
            assertEquals(Arrays.asList(13, 14), cacheEntries(screen, 1));
            choose(screen, 1, 13);
            assertTrue(Host.waitFor(() -> cache().getDownloadState(EVENING) == CacheItem.CacheState.CANCELLED, 20000));
            String path = cache().getFilePath(EVENING);
            // Neither the final file nor its .part file may remain after a cancel.
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
            assertEquals("Download cancelled", status(screen, 1));
            assertEquals(Arrays.asList(11, 12, 14), cacheEntries(screen, 1));
        }
    }

    @Test
    public void aDownloadThatStorageRefusesLeavesTheForeground() throws Exception {
        Audio626286 screen = Host.launch(Audio626286.class).get();
        // Unmounting after launch lets the screen start normally so that only the download request
        // meets the refusal; Host mounts storage again for the next test's application.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(screen, 1, 12);
        AudioCacheService service = Host.serviceFor(new ComponentName(screen, AudioCacheService.class));
        // The service must leave the foreground and the URL stays NONE, so a refused request
        // leaves nothing marked in progress.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(CacheItem.CacheState.NONE, cache().getDownloadState(EVENING));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        try (LocalServer server = AppStart.hostServer()) {
            Audio626507 screen = Host.launch(Audio626507.class).get();
            choose(screen, 1, 12);
            assertTrue(Host.waitFor(() -> downloaded(MORNING), 20000));
            // Taken before group 19 deletes, so the check below looks at the path the download
            // used.
            File file = new File(cache().getFilePath(MORNING));
            choose(screen, 1, 19);
            assertTrue(Host.waitFor(() -> !file.exists() && !cache().isDownloaded(MORNING), 20000));
            // An empty status line means the row has no cache state left to report.
            assertEquals("", status(screen, 1));
            assertEquals(Arrays.asList(11, 12, 14), cacheEntries(screen, 1));
        }
    }

    /** In the Playlists screen, on a track of its expanded mix: download and play, stop, delete. */
    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() throws Exception {
        String url = "http://localhost:47800/audio/mix-one.mp3";
        try (LocalServer server = AppStart.hostServer()) {
            Audio626509 screen = Host.launch(Audio626509.class).get();
            // The wait for three rows is the mix's expansion finishing, which makes row 2 a valid
            // track row.
            assertTrue(Host.waitFor(() -> ScreensTest.rowTitles(screen).size() == 3, 20000));
            // Group 11 both downloads and plays; the wait needs the file cached and the player
            // running, and isStreaming false shows playback reads the cached file, not the URL.
            choose(screen, 2, 11);
            AudioService audio = Host.serviceFor(new ComponentName(screen, AudioService.class));
            assertTrue(Host.waitFor(() -> downloaded(url) && audio.isPlaying(), 20000));
            assertFalse(audio.isStreaming());
            assertEquals("Mix One", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
            // Group 17 stops playback before group 19 deletes the file.
            choose(screen, 2, 17);
            assertTrue(Host.waitFor(audio::isStopped, 20000));
            File file = new File(cache().getFilePath(url));
            choose(screen, 2, 19);
            assertTrue(Host.waitFor(() -> !file.exists() && !cache().isDownloaded(url), 20000));
        }
    }

    @Test
    public void theCacheFileIsSavedAndLoadedAfterARestart() throws Exception {
        try (LocalServer server = AppStart.hostServer()) {
            ActivityController<Audio626286> first = Host.launch(Audio626286.class);
            choose(first.get(), 1, 12);
            assertTrue(Host.waitFor(() -> downloaded(EVENING), 20000));
            File saved = RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat");
            // The saved map is JSON keyed by URL in the app's private files; the wait requires the
            // URL in it before the screen is torn down.
            assertTrue(Host.waitFor(() -> saved.exists() && new JSONObject(new String(Files.readAllBytes(saved.toPath()))).has(EVENING), 20000));
            first.pause().stop().destroy();
            Host.pump();
            // With the registry cleared, only the saved file remains, so the next launch can
            // report the URL downloaded only by reading audio_cache.dat.
            AudioCacheService.registerCacheMap("audio_cache.dat", null); // the process ends
            Audio626286 screen = Host.launch(Audio626286.class).get();
            assertTrue(Host.waitFor(() -> downloaded(EVENING), 20000));
            assertEquals("Downloaded", status(screen, 1));
        }
    }

    @Test
    public void anOldPerScreenFileIsMergedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Capacity 1024 and no callback; one downloaded entry whose three-byte file really exists,
        // written under the per-screen name Audio626507_cache.dat.
        AudioCacheMap old = new AudioCacheMap(1024, null);
        String path = old.createFilePath(MORNING);
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), new byte[] {1, 2, 3});
        old.setFilePath(MORNING, path);
        old.setDownloaded(MORNING, true);
        AudioCacheSaver.write(app, "Audio626507_cache.dat", old);
        Audio626507 screen = Host.launch(Audio626507.class).get();
        // The launch must merge that entry into the shared map and remove the per-screen file;
        // both are polled together.
        assertTrue(Host.waitFor(() -> downloaded(MORNING) && !app.getFileStreamPath("Audio626507_cache.dat").exists(), 20000));
        assertEquals("Downloaded", status(screen, 1));
    }

    @Test
    public void theSyncRunsInEachScreenAndKeepsOnlyFilesThatExist() throws Exception {
        // The Playlists and Streams screens keep their sync in a field named cacheSyncTask, the
        // first screen in one named syncTask; the names must match the screens' fields.
        Activity playlists = Host.launch(Audio626509.class).get();
        Activity streams = Host.launch(Audio626507.class).get();
        assertTrue(Host.waitFor(() -> syncDone(playlists, "cacheSyncTask") && syncDone(streams, "cacheSyncTask"), 20000));
        try (LocalServer server = AppStart.hostServer()) {
            ActivityController<Audio626286> controller = Host.launch(Audio626286.class);
            choose(controller.get(), 1, 12);
            assertTrue(Host.waitFor(() -> downloaded(EVENING), 20000));
            // Cycling through restart runs the sync again: with the file present the entry stays,
            // and after the file is deleted by hand the next cycle drops it.
            controller.pause().stop().restart().start().resume();
            assertTrue(Host.waitFor(() -> syncDone(controller.get(), "syncTask"), 20000));
            assertTrue(cache().isDownloaded(EVENING));
            assertTrue(new File(cache().getFilePath(EVENING)).delete());
            controller.pause().stop().restart().start().resume();
            assertTrue(Host.waitFor(() -> !cache().isDownloaded(EVENING), 20000));
        }
    }

    @Test
    public void theDownloaderRefusesAnUnacceptableTypeAndAnHttpError() throws Exception {
        // Serves HTML under the evening path only, so the evening download meets a wrong content
        // type and the morning one gets the server's 404.
        try (LocalServer server = new LocalServer().serve("/audio/evening.mp3", "text/html", "<html></html>")) {
            Audio626286 screen = Host.launch(Audio626286.class).get();
            List<Intent> errors = listen(DOWNLOADER + "ERROR");
            choose(screen, 1, 12);
            assertTrue(Host.waitFor(() -> cache().getDownloadState(EVENING) == CacheItem.CacheState.ERROR, 20000));
            // The ERROR broadcasts arrive in order: the first must name the refused type, the
            // second the status code.
            assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
            assertFalse(new File(cache().getFilePath(EVENING)).exists());
            assertEquals("Download failed", status(screen, 1));
            Audio626507 other = Host.launch(Audio626507.class).get();
            choose(other, 1, 12);
            assertTrue(Host.waitFor(() -> cache().getDownloadState(MORNING) == CacheItem.CacheState.ERROR, 20000));
            assertTrue(errors.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        }
    }

    @Test
    public void theCacheMapResolvesNamesKeepsItsCapacityAndLetsOthersWin() throws Exception {
        List<String> deleted = new ArrayList<String>();
        // Capacity 2; the callback records each removal as the URL followed by its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (url, name, success) -> deleted.add(url + " " + success));
        String path = map.createFilePath(EVENING);
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), new byte[] {1});
        map.setFilePath(EVENING, path);
        map.setDownloaded(EVENING, true);
        assertEquals(path, map.getFilePath(EVENING));
        // getFilePath accepts the stored file name as well as the URL and resolves both to the
        // same path; an unknown URL gives an empty string.
        assertEquals(path, map.getFilePath(map.getItem(EVENING).fileName));
        assertEquals("", map.getFilePath(MORNING));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setDownloadState(EVENING, CacheItem.CacheState.ERROR);
        // Merging another map's entry for the same URL replaces this one: ERROR wins and the URL
        // no longer counts as downloaded.
        map.addItems(other);
        assertEquals(CacheItem.CacheState.ERROR, map.getDownloadState(EVENING));
        assertFalse(map.isDownloaded(EVENING));

        map.setFilePath(EVENING, path);
        map.setDownloaded(EVENING, true);
        map.setDownloadState(MORNING, CacheItem.CacheState.QUEUED);
        map.setDownloadState("http://localhost:47800/third.mp3", CacheItem.CacheState.QUEUED);
        // The third URL takes the map past its capacity of 2 and EVENING is the entry removed: its
        // entry and file go, and the callback fires once, with true.
        assertFalse(map.hasItem(EVENING));
        assertFalse(new File(path).exists());
        assertEquals(Arrays.asList(EVENING + " true"), deleted);
    }
}
