/*
 * Drives AudioService from the three screens and checks both the service's state and what the
 * controls show. @Before opens the local server; each test launches a screen through Host, waits
 * for rows, then clicks controls, taps rows or picks options items, pumping after each so service
 * starts and broadcasts back to the screen are delivered. Time passes only on the main looper
 * through play, which lets the host's 30-second media reach its end. @After clears the shared
 * cache map registry, tears the screen down and closes the server so the next test can bind its
 * port.
 */
package com.obbevik.marshmello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Playback through AudioService from the three screens: the controls, the options menu and the
 * launch intent drive the service, and the controls follow its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private LocalServer server;
    private ActivityController<? extends Activity> controller;

    @Before
    public void serve() throws Exception {
        server = AppStart.hostServer();
    }

    @After
    public void close() {
        // Some tests register a map of their own; clearing it keeps it out of the next test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.close();
    }

    private Activity launch(Class<? extends Activity> screenClass, Intent extras) throws Exception {
        controller = Host.launch(screenClass, extras);
        final Activity screen = controller.get();
        // Rows come from a playlist load that finishes after launch, so the wait makes row indexes
        // valid before a test taps one.
        assertTrue(Host.waitFor(() -> !ScreensTest.rowTitles(screen).isEmpty(), 20000));
        return screen;
    }

    private static AudioService service() {
        // Host returns the bound instance when there is one, else the one it started, so each call
        // reaches the service the screen talks to.
        return Host.serviceFor(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Pumping delivers the service start the click causes and the broadcasts it sends back.
        Host.pump();
    }

    private static void tapRow(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Host.pump();
    }

    private static void menu(Activity screen, int id) {
        // A RoboMenuItem carrying only the id is enough when the screen's handler goes by item id.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        Host.pump();
    }

    /** Lets the host's player run on for the given time. */
    private static void play(long ms) {
        // Advancing the main looper's clock moves the shadow player's position and fires its
        // completion; the pump then delivers any service start that causes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.pump();
    }

    private static void assertPlaying(Activity screen, String title) {
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(title, text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tapOnRowPlaysItInEachScreen() throws Exception {
        Class<?>[] screens = {Audio626286.class, Audio626507.class, Audio626509.class};
        for (Class<?> screenClass : screens) {
            Activity screen = launch(screenClass.asSubclass(Activity.class), null);
            tapRow(screen, 1);
            assertPlaying(screen, ScreensTest.rowTitles(screen).get(1));
            View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1);
            assertEquals("Playing", ((TextView) row.findViewById(R.id.row_status)).getText().toString());
            // 0:30 is MEDIA_DURATION_MS of 30000 shown as minutes and seconds.
            assertEquals("0:30", text(screen, R.id.time_total));
            // Each screen is torn down before the next launch so only one screen follows the
            // service.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void autoPlayTrackOfTheLaunchIntentPlays() throws Exception {
        // AutoPlayTrack 1 plays the second playlist entry with no tap.
        Activity screen = launch(Audio626509.class, new Intent().putExtra("AutoPlayTrack", 1));
        assertPlaying(screen, "Mix Radio");
    }

    @Test
    public void pauseShowsPausedAndBlinksTheTimeThenPlayResumes() throws Exception {
        Activity screen = launch(Audio626286.class, null);
        tapRow(screen, 0);
        play(4000);
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // After 4 s of play, pausing hides the current time, and 500 ms later it shows again;
        // resuming must go on from at least 4000 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        play(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.play);
        assertPlaying(screen, "Chime");
        assertTrue(service().getPosition() >= 4000);
    }

    @Test
    public void nextAndPreviousSkipAndWrapRound() throws Exception {
        Activity screen = launch(Audio626507.class, null);
        tapRow(screen, 0);
        // From row 0, next goes to row 1; two prevs step back past row 0 to the last row, Bell,
        // and next from there wraps to row 0.
        click(screen, R.id.next);
        assertPlaying(screen, "Morning");
        click(screen, R.id.prev);
        click(screen, R.id.prev);
        assertPlaying(screen, "Bell");
        click(screen, R.id.next);
        assertPlaying(screen, "Day Radio");
    }

    @Test
    public void seekBarDragSeeksAndTheTimeFollows() throws Exception {
        Activity screen = launch(Audio626509.class, null);
        tapRow(screen, 0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a drag would, with fromUser true; 12000 ms shows as 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        Host.pump();
        assertTrue(service().getPosition() >= 12000);
        assertEquals("0:12", text(screen, R.id.time_current));
    }

    @Test
    public void repeatOneTrackPlaysTheTrackAgainAtItsEnd() throws Exception {
        Activity screen = launch(Audio626286.class, null);
        // The repeat indicator's first click sets repeat one track; after the 30 s track plus 1 s
        // the same track plays again below 5 s, so it restarted rather than ran on.
        click(screen, R.id.indicator_repeat);
        tapRow(screen, 0);
        play(Host.MEDIA_DURATION_MS + 1000);
        assertPlaying(screen, "Chime");
        assertTrue(service().getPosition() < 5000);
    }

    @Test
    public void atTheEndOfTheLastTrackAllTracksWrapsRoundAndOffStops() throws Exception {
        Activity screen = launch(Audio626286.class, null);
        menu(screen, R.id.repeat_mode_all);
        tapRow(screen, 2);
        // With repeat all, the end of the last row wraps to Chime, and Chime's end moves on to
        // Evening.
        play(Host.MEDIA_DURATION_MS + 1000);
        assertPlaying(screen, "Chime");
        play(Host.MEDIA_DURATION_MS);
        assertPlaying(screen, "Evening");

        menu(screen, R.id.repeat_mode_off);
        // With repeat off, the end of the last row stops playback and the play button shows again.
        tapRow(screen, 2);
        play(Host.MEDIA_DURATION_MS + 1000);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleKeepsTheRowsAndPlaysEveryOtherTrackOnceThenStops() throws Exception {
        Activity screen = launch(Audio626286.class, null);
        List<String> rows = ScreensTest.rowTitles(screen);
        click(screen, R.id.indicator_shuffle);
        tapRow(screen, 1);
        assertPlaying(screen, rows.get(1));
        Set<String> played = new HashSet<String>();
        played.add(rows.get(1));
        // For n rows the loop lets n-1 tracks end and every title must be new, so each other row
        // plays exactly once; with 3 rows that is 2 ends, then the next end stops.
        for (int i = 1; i < rows.size(); i++) {
            play(Host.MEDIA_DURATION_MS + 1000);
            assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
            assertTrue(played.add(text(screen, R.id.track_title)));
        }
        play(Host.MEDIA_DURATION_MS + 1000);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals(rows, ScreensTest.rowTitles(screen));
    }

    @Test
    public void previousStepsBackThroughTheShuffledOrderAndShuffleOffStepsThroughTheList() throws Exception {
        Activity screen = launch(Audio626507.class, null);
        List<String> rows = ScreensTest.rowTitles(screen);
        menu(screen, R.id.shuffle_mode_on);
        tapRow(screen, 0);
        click(screen, R.id.next);
        String second = text(screen, R.id.track_title);
        click(screen, R.id.next);
        // Prev after two nexts returns to the track heard second, so prev walks the order actually
        // played rather than the row list.
        click(screen, R.id.prev);
        assertPlaying(screen, second);

        menu(screen, R.id.shuffle_mode_off);
        click(screen, R.id.next);
        // With shuffle off, next follows the row list and wraps: from the last of 3 rows, (2 + 1)
        // % 3 gives row 0.
        assertPlaying(screen, rows.get((rows.indexOf(second) + 1) % rows.size()));
    }

    @Test
    public void shuffleAndRepeatModesSurviveARestartOfTheScreen() throws Exception {
        Activity screen = launch(Audio626509.class, null);
        menu(screen, R.id.shuffle_mode_on);
        click(screen, R.id.indicator_repeat);
        controller.pause().stop().destroy();
        launch(Audio626509.class, null);
        // Read from the service after a second launch, so both modes must outlast the first
        // screen's destroy.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    }

    @Test
    public void shareSendsTheListeningToTextWithTheTitle() throws Exception {
        Activity screen = launch(Audio626507.class, null);
        tapRow(screen, 1);
        menu(screen, R.id.share);
        // The options share names the playing track by title and URL.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Listening to Morning http://localhost:47800/audio/morning.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // The row menu's share tells of that row's track; an asset's path is not shared.
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).createContextMenu(rowMenu);
        for (int i = 0; i < rowMenu.size(); i++) {
            // Group 4 is the row menu's share entry here; row 2 plays from an asset, so only its
            // title is shared.
            if (rowMenu.getItem(i).getGroupId() == 4) {
                screen.onContextItemSelected(rowMenu.getItem(i));
            }
        }
        share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Listening to Bell", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithTheErrorInTheTitle() throws Exception {
        // Registered before launch so the first tap meets an IOException when the player opens the
        // URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:47800/audio/evening.mp3"),
                new IOException("unreachable"));
        Activity screen = launch(Audio626286.class, null);
        tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("Unable to play Evening", text(screen, R.id.track_title));
    }

    @Test
    public void aDownloadedFilePlaysFromTheCacheElseTheUrlIsStreamed() throws Exception {
        Activity screen = launch(Audio626286.class, null);
        tapRow(screen, 1);
        // With no cache entry the service streams the URL.
        assertTrue(service().isStreaming());

        String url = "http://localhost:47800/audio/evening.mp3";
        // Capacity 16 and no callback; the entry is marked downloaded and the test makes the file
        // at the path getFilePath gives, so the track counts as cached.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        cache.setDownloaded(url, true);
        cache.setFilePath(url, "evening.mp3");
        File file = new File(cache.getFilePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        // Next then prev reopens Evening, so the service looks the track up again in the newly
        // registered map.
        click(screen, R.id.next);
        click(screen, R.id.prev);
        assertPlaying(screen, "Evening");
        assertFalse(service().isStreaming());
    }

    /**
     * A download-and-play's request: play the track of the playlist, which the load intent is to
     * have loaded when the service holds another.
     */
    private static Intent awaitingPlay(Context context, int index, String playlistId, Intent load) {
        // Wraps the load intent in a PendingIntent (request code 1, no flags) that the service can
        // start itself.
        return new Intent("com.obbevik.marshmello.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.obbevik.marshmello.extra.TRACK_INDEX", index)
                .putExtra("com.obbevik.marshmello.extra.PLAYLIST_ID", playlistId)
                .putExtra("com.obbevik.marshmello.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, 0));
    }

    @Test
    public void downloadAndPlayWithNoPlaylistHasItLoadedThenPlaysTheTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One launch sets up Host's per-application state; the screen is then destroyed so the
        // service runs with no screen.
        Host.launch(Audio626286.class).pause().stop().destroy();
        Intent load = Audio626286_PlaylistManager.createLoadIntent(app, "Audio626286_playlist.json");
        AudioService service = service();
        service.onStartCommand(awaitingPlay(app, 1, Audio626286.class.getName(), load), 0, 1);
        // Holding no playlist, the service starts the load intent, seen as the next started
        // service.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio626507.class.getName(), "Streams")
                .loadResources(app, R.array.Audio626286_track_files, R.array.Audio626286_track_titles,
                        R.array.Audio626286_track_descriptions, R.array.Audio626286_track_types);
        AudioService.onPlaylistLoaded(expander.build());
        Host.pump();
        // A loaded playlist whose id names another screen is ignored and playback stays stopped;
        // only the awaited id makes the service play index 1, Evening.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        expander.playlistId = Audio626286.class.getName();
        AudioService.onPlaylistLoaded(expander.build());
        Host.pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Evening", service.getNowPlayingText());
    }

    @Test
    public void downloadAndPlayOfAPlaylistThatIsExpandedPlaysTheTrackOnceItIsExpanded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.launch(Audio626286.class).pause().stop().destroy();
        AudioService service = service();
        for (String screen : new String[] {"Audio626286", "Audio626509"}) {
            Class<?> manager = Class.forName("com.obbevik.marshmello." + screen + "_PlaylistManager");
            String id = "com.obbevik.marshmello." + screen;
            Intent load = (Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                    .invoke(null, app, screen + "_playlist.json");
            // Stopping first resets the service so each pass starts from a stopped player.
            service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
            service.onStartCommand(awaitingPlay(app, 2, id, load), 0, 2);

            // No saved file to load: the playlist is expanded, as the screen does then.
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class)
                    .invoke(null, new Playlist.PlaylistExpander(id, "Mix").build());
            app.startService(PlaylistsTest.expandIntent(app, screen));
            // The expand intent fills the empty playlist; the awaited index 2 plays once it
            // exists, and in both screens it is Mix One.
            assertTrue(screen, Host.waitFor(service::isPlaying, 20000));
            assertEquals("Mix One", service.getNowPlayingText());
        }
    }
}
