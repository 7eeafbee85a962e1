/*
 * Robolectric tests that drive the playlist managers, expanders and loaders against a local HTTP
 * server, then check the broadcasts, saved JSON files, screen rows and refresh spinner they
 * produce. Several tests share the broadcasts list that listen() fills, and they compare its
 * entries in arrival order. tracks() flattens a playlist into "title type url" strings so that
 * whole playlists compare as lists. Saved files go to the app's files directory, and their
 * modification time is pushed back to choose between loading the saved copy and expanding again.
 * Each wait goes through Host.waitFor with a timeout. Each server is closed by try-with-resources
 * before the next stage runs.
 */
package com.obbevik.marshmello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Expandable playlists: the Playlists screen (Audio626509) expands its M3U entry through its
 * playlist manager, saves it, loads it again while fresh, and shows the refresh spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * The JSON file the Playlists screen's manager saves to and loads from; savedPlaylist() reads
     * it back and the tests age it with setLastModified.
     */
    private static final String FILE = "Audio626509_playlist.json";
    /**
     * Row titles the screen shows once its playlist is expanded, in order: the chime asset, the
     * live stream and the mix file, as the saved tracks in the first test confirm.
     */
    private static final List<String> EXPANDED = Arrays.asList("Intro", "Mix Radio", "Mix One");
    /**
     * One hour in milliseconds. 23 * HOUR_MS is 82,800,000 and 25 * HOUR_MS is 90,000,000, the two
     * ages the tests give the saved file.
     */
    private static final long HOUR_MS = 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver that listen() registers, in delivery order. JUnit builds a new test
     * object for each test method, so every test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    /** Records the manager's broadcasts by their last name part (PLAYLIST_EXPANDED, ERROR, ...). */
    private void listen() {
        // All four manager actions share one filter, so a single receiver records them in the
        // order they arrive.
        IntentFilter filter = new IntentFilter(Audio626509_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio626509_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio626509_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        filter.addAction(Audio626509_PlaylistManager.BROADCAST_ERROR);
        // An intent matches only if the filter lists every category the intent carries, so DEFAULT
        // is added for intents that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so an action ending in ".PLAYLIST_SAVED" is
                // stored as PLAYLIST_SAVED. An action with no dot gives lastIndexOf -1 and is kept
                // whole.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /**
     * One string per item, "title trackType url", so two playlists compare with assertEquals as
     * ordered lists; the chime asset, for example, becomes "Intro ASSET chime.wav".
     */
    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.add(item.title + " " + item.trackType + " " + item.url);
        }
        return tracks;
    }

    /**
     * Builds a new loader on each call, so the result reflects whatever the manager wrote to FILE
     * last. A missing file surfaces as an IOException.
     */
    private Playlist savedPlaylist() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        return loader.createPlaylist(app);
    }

    /** The refresh item's spinner is in the toolbar and shown. */
    static boolean spinnerShown(View view) {
        // Exact class check, so a ProgressBar subclass is not taken for the spinner. A ProgressBar
        // that isn't shown returns false, and the search goes on with its siblings.
        if (view.getClass() == ProgressBar.class) {
            return view.isShown();
        }
        // Depth-first over the children. The instanceof test in the loop condition ends the loop
        // at once for a plain View, which then gives false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinnerShown(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void expandsListsAndSavesThenLoadsTheSavedFileWithoutTheServer() throws Exception {
        // Registered before launch so that the first expand's broadcasts are not missed.
        listen();
        ActivityController<Audio626509> first;
        // The server runs only inside this block. The second launch comes after it closes, so its
        // rows can only come from the saved file.
        try (LocalServer server = AppStart.hostServer()) {
            first = Host.launch(Audio626509.class);
            // Saving follows expanding, so once PLAYLIST_SAVED arrives the rows and the file are
            // both complete.
            assertTrue(Host.waitFor(() -> broadcasts.contains("PLAYLIST_SAVED"), 20000));
            assertEquals(EXPANDED, ScreensTest.rowTitles(first.get()));
            // Exactly these two broadcasts, expand before save; a load or error broadcast at this
            // point would fail the test.
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals(Arrays.asList("Intro ASSET chime.wav",
                    "Mix Radio STREAM http://localhost:47800/live",
                    "Mix One FILE http://localhost:47800/audio/mix-one.mp3"), tracks(savedPlaylist()));
            // The saved playlist's id is the screen class's fully qualified name.
            assertEquals(Audio626509.class.getName(), savedPlaylist().id);
        }
        first.pause().stop().destroy();
        assertTrue(Host.waitFor(() -> broadcasts.size() == 3, 20000)); // onStop saves it again
        // Backdated 23 hours, young enough that the next launch loads the file instead of
        // expanding; the 25-hour case is in staleSavedFileIsExpandedAgain. setLastModified returns
        // false when it can't set the time, which the assert catches.
        assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 23 * HOUR_MS));
        // Cleared so that broadcasts.get(0) below is the first broadcast of the second launch.
        broadcasts.clear();

        Activity again = Host.launch(Audio626509.class).get();
        assertTrue(Host.waitFor(() -> EXPANDED.equals(ScreensTest.rowTitles(again)), 20000));
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
    }

    @Test
    public void staleSavedFileIsExpandedAgain() throws Exception {
        // Saves a one-track playlist titled Old, so the screen finds an existing file whose
        // contents differ from EXPANDED.
        Playlist.PlaylistExpander old = new Playlist.PlaylistExpander(Audio626509.class.getName(), "old");
        old.expand(new String[] {"chime.wav"}, new String[] {"Old"}, new String[0], new String[] {"asset"});
        new Playlist.PlaylistLoader(old.build()).save(app, FILE);
        // 25 hours old, past the age at which the saved copy is reused, so the screen must fetch
        // and expand from the server.
        assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 25 * HOUR_MS));
        try (LocalServer server = AppStart.hostServer()) {
            Activity screen = Host.launch(Audio626509.class).get();
            assertTrue(Host.waitFor(() -> EXPANDED.equals(ScreensTest.rowTitles(screen)), 20000));
            // Once the status reaches SAVED, the file holds the three expanded tracks instead of
            // the single old one.
            assertTrue(Host.waitFor(() -> Audio626509_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED, 20000));
            assertEquals(3, savedPlaylist().size());
        }
    }

    @Test
    public void serverErrorStopsTheSpinnerAndRefreshExpandsAgain() throws Exception {
        listen();
        Activity screen;
        try (LocalServer empty = new LocalServer()) { // the playlist file gives 404
            screen = Host.launch(Audio626509.class).get();
            // The launch's expand fails on the 404 and sends ERROR. The refresh below then expands
            // again against the same empty server.
            assertTrue(Host.waitFor(() -> broadcasts.contains("ERROR"), 20000));
            shadowOf(screen).clickMenuItem(R.id.refresh);
            // Checked right after the click, while the refresh's expand is still running;
            // spinnerShown walks the whole decor view, toolbar included.
            assertTrue(spinnerShown(screen.getWindow().getDecorView()));
            // The second broadcast is the refresh's result. After it the spinner is hidden and the
            // status stays ERROR_EXPANDING.
            assertTrue(Host.waitFor(() -> broadcasts.size() == 2, 20000));
            assertFalse(spinnerShown(screen.getWindow().getDecorView()));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio626509_PlaylistManager.getStatus(screen));
            // No rows, since neither expand produced a playlist.
            assertTrue(ScreensTest.rowTitles(screen).isEmpty());
        }
        // Same activity, now with the host server running, so a refresh recovers without
        // relaunching the screen.
        try (LocalServer server = AppStart.hostServer()) {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertTrue(spinnerShown(screen.getWindow().getDecorView()));
            assertTrue(Host.waitFor(() -> EXPANDED.equals(ScreensTest.rowTitles(screen)), 20000));
            assertFalse(spinnerShown(screen.getWindow().getDecorView()));
        }
    }

    /** The manager's EXPAND request for the Playlists screen's track arrays. */
    static Intent expandIntent(Context context, String screen) throws ClassNotFoundException {
        // The extra keys share one prefix across managers, while the action and class names carry
        // the screen name.
        String extra = "com.obbevik.marshmello.PlaylistManager.extra.";
        // Explicit intent whose target class is found by name, so an unknown screen throws
        // ClassNotFoundException. Every screen gets the Audio626509 track arrays, so every manager
        // expands the same three tracks.
        return new Intent("com.obbevik.marshmello." + screen + ".PlaylistManager.action.EXPAND", null, context,
                Class.forName("com.obbevik.marshmello." + screen + "_PlaylistManager"))
                .putExtra(extra + "FILES_RES_ID", R.array.Audio626509_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio626509_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio626509_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio626509_track_types);
    }

    @Test
    public void otherManagersExpandAndSaveTheSameWay() throws Exception {
        Host.launch(Audio626286.class);
        try (LocalServer server = AppStart.hostServer()) {
            // Each manager gets a current playlist with its own name, A or B. The loop below
            // checks that this name survives the expand into the saved file.
            Audio626286_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("a", "A").build());
            Audio626507_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("b", "B").build());
            for (String screen : new String[] {"Audio626286", "Audio626507"}) {
                String extra = "com.obbevik.marshmello.PlaylistManager.extra.";
                // FILENAME and SAVE_AFTER_EXPANDING make the manager save right after expanding,
                // to a file named after the screen.
                app.startService(expandIntent(app, screen)
                        .putExtra(extra + "FILENAME", screen + ".json")
                        .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
            }
            // Both managers must reach SAVED within 5 seconds, a shorter limit than the other
            // waits.
            assertTrue(Host.waitFor(() -> Audio626286_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED
                    && Audio626507_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED, 5000));
        }
        for (String name : new String[] {"A", "B"}) {
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            // A is read from Audio626286.json, B from Audio626507.json.
            loader.load(app, (name.equals("A") ? "Audio626286" : "Audio626507") + ".json");
            assertEquals(name, loader.createPlaylist(app).name);
            // A second createPlaylist on the same loader must build the playlist again from the
            // data already loaded.
            assertEquals(3, loader.createPlaylist(app).size());
        }
    }

    @Test
    public void anExpandAfterACancelReportsTheCancelOnly() throws Exception {
        Host.launch(Audio626286.class); // a new process: no manager instance of an earlier test
        for (String screen : new String[] {"Audio626286", "Audio626509"}) {
            Class<?> manager = Class.forName("com.obbevik.marshmello." + screen + "_PlaylistManager");
            String prefix = "com.obbevik.marshmello." + screen + ".PlaylistManager.";
            // Reflection lets one loop call each manager's static setCurrentPlaylist.
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                    .invoke(null, new Playlist.PlaylistExpander("id", "name").build());
            List<String> got = new ArrayList<String>();
            // The actions are built from this screen's prefix, so each pass's receiver hears only
            // its own manager.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            Host.broadcasts().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Stores the STATUS extra of each broadcast, or null when the broadcast
                    // carries none.
                    got.add(intent.getStringExtra("com.obbevik.marshmello.PlaylistManager.extra.STATUS"));
                }
            }, filter);
            // CANCEL, EXPAND and SAVE are started in this order. The test expects the expand to
            // report only CANCELLED_EXPANDING, and the queued save's broadcast to carry no STATUS.
            app.startService(new Intent(prefix + "action.CANCEL", null, app, manager));
            app.startService(new Intent(prefix + "action.EXPAND", null, app, manager));
            app.startService(new Intent(prefix + "action.SAVE", null, app, manager) // queued behind
                    .putExtra("com.obbevik.marshmello.PlaylistManager.extra.FILENAME", screen + ".json"));
            // Waits for at least two, so any extra broadcast shows up in the equality check below.
            assertTrue(Host.waitFor(() -> got.size() >= 2, 20000));
            // The screen name is the assertion message, naming the manager that failed.
            assertEquals(screen, Arrays.asList("CANCELLED_EXPANDING", null), got);
        }
    }

    @Test
    public void expandReadsM3uAndPlsWithTheirRules() throws Exception {
        // The PLS lists File2 before File1, and the M3U holds a comment line and a blank line, so
        // the expected order and skipped lines show how each format is read.
        try (LocalServer server = new LocalServer()
                .serve("/set.pls", "audio/x-scpls", "[playlist]\nFile2=b.OGG\nFile1=http://localhost:47800/radio\n"
                        + "Title1=Radio One\nNumberOfEntries=2\n")
                .serve("/plain.m3u", "audio/x-mpegurl", "# a comment\n\n/music/song.flac\n")) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
            expander.creator = "Creator";
            expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            Playlist playlist = expander.expand(
                    new String[] {"http://localhost:47800/set.pls", "http://localhost:47800/plain.m3u"},
                    new String[] {"Set", "Plain"}, new String[] {"d1", "d2"},
                    new String[] {"playlist", "PLAYLIST"}).build();
            // PLS entries come in number order, with Title1 on the first and the list's title on
            // the untitled one. Relative entries resolve against the list URL: b.OGG next to
            // set.pls, /music/song.flac from the host root. The bare URL becomes STREAM and the
            // files FILE. Both "playlist" and "PLAYLIST" are treated as lists.
            assertEquals(Arrays.asList("Radio One STREAM http://localhost:47800/radio",
                    "Set FILE http://localhost:47800/b.OGG",
                    "Plain FILE http://localhost:47800/music/song.flac"), tracks(playlist));
            // Item 1 is b.OGG, which came from the first list, so it carries that list's
            // description, d1.
            assertEquals("d1", playlist.getItem(1).description);
            assertEquals("Creator", playlist.creator);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        }
    }

    @Test
    public void cancelStopsExpandAndLoad() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.cancel(); // no server: a fetch would fail and build would give null
        // The cancelled expander yields an empty playlist, not null.
        assertEquals(0, expander.expand(new String[] {"http://localhost:47800/playlists/mix.m3u"},
                new String[] {"Mix"}, new String[0], new String[] {"playlist"}).build().size());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set to CANCELLED before load. The file doesn't exist, yet load doesn't
        // throw, so a cancelled loader reads nothing.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        loader.load(app, "absent.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(app));
    }

    @Test
    public void savedFileKeepsEveryFieldAndBadFilesFail() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // Non-default values for the playlist fields, so the round trip below shows that each one
        // is stored.
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.artwork = "art.png";
        expander.sortOrder = "title";
        // Only one description for two tracks, so item 1 is left without one; the track types are
        // given in lower case.
        Playlist playlist = expander.expand(new String[] {"chime.wav", "http://localhost:47800/live"},
                new String[] {"Bell", "Live"}, new String[] {"A bell"}, new String[] {"asset", "stream"}).build();
        playlist.getItem(0).album = "Album";
        playlist.getItem(0).year = "2001";
        new Playlist.PlaylistLoader(playlist).save(app, FILE);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        // Load records the file's modification time.
        assertEquals(app.getFileStreamPath(FILE).lastModified(), loader.lastModified);
        Playlist read = loader.createPlaylist(app);
        assertEquals(tracks(playlist), tracks(read));
        // creator, item 1's description and item 0's artist were never set, and they come back as
        // null.
        assertEquals(Arrays.asList("id", "name", "art.png", "title", null, "SHUFFLE", "ONE_TRACK", "A bell", null,
                "Album", "2001", null), Arrays.asList(read.id, read.name, read.artwork, read.sortOrder, read.creator,
                read.shuffleMode.name(), read.repeatMode.name(), read.getItem(0).description,
                read.getItem(1).description, read.getItem(0).album, read.getItem(0).year, read.getItem(0).artist));

        // A missing file throws FileNotFoundException, a subtype of IOException.
        try {
            new Playlist.PlaylistLoader().load(app, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"))) {
            // TAPE is not a type the reader knows, so load must throw IOException and leave the
            // loader in its failed state.
            out.write("{\"items\": [{\"url\": \"x\", \"type\": \"TAPE\"}]}".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        try {
            bad.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.isFailed());
        }
    }
}
