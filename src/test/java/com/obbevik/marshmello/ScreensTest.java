/*
 * Launches each of three audio screens through Host and checks its window title, a play button
 * inside its music controls, and its row titles in order. rowTitles is shared with the track info
 * tests. The playlists screen runs with the app's local server and waits for rows first, since its
 * list fills after launch.
 */
package com.obbevik.marshmello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each audio screen starts from the launcher with its title, its music controls and its playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    static List<String> rowTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        // Counts only laid-out children of the RecyclerView, not adapter items, so rows scrolled
        // out of view are missing from the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static void assertScreen(Activity screen, int title, String... tracks) {
        assertEquals(screen.getString(title), screen.getTitle().toString());
        assertNotNull(screen.findViewById(R.id.music_controls).findViewById(R.id.play));
        // List equality compares element by element, so row order as well as content must match.
        assertEquals(Arrays.asList(tracks), rowTitles(screen));
    }

    @Test
    public void tracksScreenListsItsPlaylist() {
        assertScreen(Host.launch(Audio626286.class).get(), R.string.Audio626286_activity_title,
                "Chime", "Evening", "Night Radio");
    }

    @Test
    public void streamsScreenListsItsPlaylist() {
        assertScreen(Host.launch(Audio626507.class).get(), R.string.Audio626507_activity_title,
                "Day Radio", "Morning", "Bell");
    }

    @Test
    public void playlistsScreenListsItsPlaylist() throws Exception {
        try (LocalServer server = AppStart.hostServer()) {
            Audio626509 screen = Host.launch(Audio626509.class).get();
            // The waitFor result is ignored here: on timeout the list comparison below fails
            // instead.
            Host.waitFor(() -> rowTitles(screen).size() > 0, 20000);
            assertScreen(screen, R.string.Audio626509_activity_title, "Intro", "Mix Radio", "Mix One");
        }
    }
}
