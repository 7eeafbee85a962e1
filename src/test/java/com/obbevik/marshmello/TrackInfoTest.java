package com.obbevik.marshmello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/**
 * The context menu's track info: the progress dialog, then the track info dialog for a live
 * stream (its status page on the local server), an asset and a remote file, in each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.getProperty("line.separator");
    private static final String LIVE = "http://localhost:47800/live";
    private static final String MIX_ONE = "http://localhost:47800/audio/mix-one.mp3";
    private static final String NIGHT = "A live stream around the clock.";
    private static final String DAY = "The live stream during the day.";

    /**
     * The host's retriever keys a file descriptor by its identity, and the app opens its own: an
     * asset is keyed by its place in the package instead.
     */
    @Before
    public void keyAssetsByOffset() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @Test
    public void tracksScreenShowsStreamAssetAndFileInfo() throws Exception {
        try (LocalServer server = AppStart.hostServer()) {
            assertStreamAssetAndFile(Host.launch(Audio626286.class).get(),
                    "Night Radio", "Chime", "Evening", "http://localhost:47800/audio/evening.mp3");
        }
    }

    @Test
    public void streamsScreenShowsStreamAssetAndFileInfo() throws Exception {
        try (LocalServer server = AppStart.hostServer()) {
            assertStreamAssetAndFile(Host.launch(Audio626507.class).get(),
                    "Day Radio", "Bell", "Morning", "http://localhost:47800/audio/morning.mp3");
        }
    }

    @Test
    public void playlistsScreenShowsStreamAssetAndFileInfo() throws Exception {
        try (LocalServer server = AppStart.hostServer()) {
            assertStreamAssetAndFile(mixScreen(), "Mix Radio", "Intro", "Mix One", MIX_ONE);
        }
    }

    @Test
    public void pageThatIsNoStatusIsRememberedAndSkipped() throws Exception {
        try (LocalServer server = AppStart.hostServer()) {
            server.serve("/7.html", "text/html", "<html><body>Welcome to the radio</body></html>");
            Audio626286 screen = Host.launch(Audio626286.class).get();
            close(screen, assertTitleOnly(trackInfo(screen, "Night Radio"), "Night Radio", NIGHT));
            assertEquals(LIVE, screen.lastBadHtml);

            // The next request shows the dialog at once, without asking for the page again.
            server.serve("/7.html", "text/html", "3,1,9,100,2,128,Evening News");
            select(screen, "Night Radio");
            Host.pump();
            assertTitleOnly(infoDialog(), "Night Radio", NIGHT);
        }
    }

    @Test
    public void onlyPagesThatAreNoStatusAreRemembered() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Audio626507 screen = Host.launch(Audio626507.class).get();
            close(screen, assertTitleOnly(trackInfo(screen, "Day Radio"), "Day Radio", DAY));
            assertNull("a missing page may come back", screen.lastBadHtml);

            server.serve("/7.html", "text/html", "<html><body>3,on air,9,100,2,128,News</body></html>");
            assertTitleOnly(trackInfo(screen, "Day Radio"), "Day Radio", DAY);
            assertEquals(LIVE, screen.lastBadHtml);
        }
    }

    @Test
    public void cancelledLookupOpensNothing() throws Exception {
        Audio626507 screen = Host.launch(Audio626507.class).get();
        TrackInfoLoader task;
        try (ServerSocket silent = new ServerSocket(LocalServer.PORT)) {
            select(screen, "Day Radio");
            task = screen.trackInfoTask;
            ShadowDialog.getLatestDialog().cancel();
            Host.pump();
        }
        // Closing the server fails the request that waited on it.
        assertTrue(Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 20000));
        assertNull(infoDialog());
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void assetThatCannotBeOpenedShowsToast() throws Exception {
        try (LocalServer server = AppStart.hostServer()) {
            Audio626509 screen = mixScreen();
            select(screen, "Gone");
            assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null, 20000));
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(infoDialog());
        }
    }

    @Test
    public void assetLookupRestoredWhileThePlaylistLoadsShowsItsInfo() throws Exception {
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        Bundle saved = new Bundle();
        saved.putBundle("android:savedDialogs", dialogs);
        saved.putParcelable("GettingTrackInfo", new AudioItem("Intro", "The chime.", "chime.wav",
                AudioItem.TrackType.ASSET));
        try (LocalServer server = AppStart.hostServer()) {
            Host.launch(Audio626509.class, null, saved);
            assertTrue(Host.waitFor(() -> infoDialog() != null, 20000));
            assertEquals("Intro", shown(infoDialog(), R.id.title_text));
        }
    }

    /**
     * Track info of a live stream shows its status page; of an asset and of a remote file, their
     * tags in the artist, album and year rows.
     */
    private static void assertStreamAssetAndFile(Activity screen, String stream, String asset,
                                                 String file, String fileUrl) throws Exception {
        Host.waitFor(() -> ScreensTest.rowTitles(screen).contains(stream), 20000);
        Dialog info = trackInfo(screen, stream);
        assertEquals(stream + NL + NL + "Evening News", shown(info, R.id.title_text));
        assertEquals(String.join(NL, "Stream is online", "Listeners: 3 (2 unique)",
                "Peak listeners: 9", "Max listeners: 100", "Bitrate: 128 kbps"),
                shown(info, R.id.shoutcast_text));
        close(screen, info);

        try (AssetFileDescriptor chime = screen.getAssets().openFd("chime.wav")) {
            tag("asset@" + chime.getStartOffset(), "The Bells", "Chimes", "2020");
        }
        info = trackInfo(screen, asset);
        assertEquals(Arrays.asList(asset, "The Bells", "Chimes", "2020", null), rows(info));
        close(screen, info);

        tag(fileUrl, "Night Owls", "Radio Days", "1999");
        assertEquals(Arrays.asList(file, "Night Owls", "Radio Days", "1999", null),
                rows(trackInfo(screen, file)));
    }

    /** The dialog shows the title and the description, and no other row. */
    private static Dialog assertTitleOnly(Dialog info, String title, String description) {
        assertEquals(Arrays.asList(title, null, null, null, null), rows(info));
        assertEquals(description, shown(info, R.id.description_text));
        return info;
    }

    /**
     * The playlists screen showing a playlist as its manager hands one over: an asset, a live
     * stream, a remote file and an asset that the app does not hold.
     */
    private static Audio626509 mixScreen() throws Exception {
        Audio626509 screen = Host.launch(Audio626509.class).get();
        Host.waitFor(() -> !ScreensTest.rowTitles(screen).isEmpty(), 20000);
        Playlist mix = new Playlist(Arrays.asList(
                new AudioItem("Intro", "The chime.", "chime.wav", AudioItem.TrackType.ASSET),
                new AudioItem("Mix Radio", "The mix stream.", LIVE, AudioItem.TrackType.STREAM),
                new AudioItem("Mix One", "A mix track.", MIX_ONE, AudioItem.TrackType.FILE),
                new AudioItem("Gone", "Not in the app.", "gone.wav", AudioItem.TrackType.ASSET)));
        mix.id = Audio626509.class.getName();
        Audio626509_PlaylistManager.setCurrentPlaylist(mix);
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(new Intent(
                "com.obbevik.marshmello.Audio626509.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertTrue(Host.waitFor(() -> ScreensTest.rowTitles(screen).contains("Gone"), 20000));
        return screen;
    }

    private static void tag(String source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Picks "Track info" in the context menu of the row with this title. */
    private static void select(Activity screen, String title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(ScreensTest.rowTitles(screen).indexOf(title)).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("No track info entry for " + title);
    }

    /** The track info dialog for the row, once it shows. */
    private static Dialog trackInfo(Activity screen, String title) throws Exception {
        select(screen, title);
        assertTrue(Host.waitFor(() -> infoDialog() != null, 20000));
        return infoDialog();
    }

    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                ? dialog : null;
    }

    /**
     * Closes with OK. Robolectric's showDialog prepares a managed dialog only when it creates it
     * (Android prepares it on every show), so the dialog is removed for the next request.
     */
    private static void close(Activity screen, Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
        Host.pump();
    }

    /** Title, artist, album, year and stream rows; null for a hidden row. */
    private static List<String> rows(Dialog info) {
        return Arrays.asList(shown(info, R.id.title_text), shown(info, R.id.artist_text),
                shown(info, R.id.album_text), shown(info, R.id.year_text), shown(info, R.id.shoutcast_text));
    }

    private static String shown(Dialog info, int id) {
        TextView view = info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
