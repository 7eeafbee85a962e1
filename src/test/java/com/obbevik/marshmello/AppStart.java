/*
 * Launches three audio screens in turn inside Robolectric while one local server answers their
 * remote requests. For each screen it waits for the rows, prints the title, the now-playing text
 * and the row titles, then draws the window into a bitmap and writes a PNG. The server is opened
 * before the first launch and closed by try-with-resources only after the last screen is saved.
 */
package com.obbevik.marshmello;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (see README): starts each audio screen from the launcher in Robolectric, with
 * the host's local server for the remote tracks, prints what it shows and saves it as
 * target/screens/NAME.png. Not one of the tests: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AppStart {

    /** Serves the remote tracks, the mix playlist and the live stream's status page. */
    static LocalServer hostServer() throws Exception {
        // One asset's bytes back every audio path, so the remote tracks differ only in their
        // paths.
        byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/chime.wav"));
        // Each serve call returns the server, so the routes chain; the playlist's first entry has
        // duration -1 and points at the live path on the same port.
        return new LocalServer()
                .serve("/audio/evening.mp3", "audio/mpeg", audio)
                .serve("/audio/morning.mp3", "audio/mpeg", audio)
                .serve("/audio/mix-one.mp3", "audio/mpeg", audio)
                .serve("/playlists/mix.m3u", "audio/x-mpegurl",
                        "#EXTM3U\n#EXTINF:-1,Mix Radio\nhttp://localhost:47800/live\n"
                                + "#EXTINF:120,Mix One\nhttp://localhost:47800/audio/mix-one.mp3\n")
                .serve("/7.html", "text/html",
                        "<html><body>3,1,9,100,2,128,Evening News</body></html>");
    }

    @Test
    public void start() throws Exception {
        // All three screens share this one server, so its routes must cover every remote request
        // any of them makes.
        try (LocalServer server = hostServer()) {
            show(Audio626286.class);
            show(Audio626507.class);
            show(Audio626509.class);
        }
    }

    private static void show(Class<? extends Activity> screenClass) throws Exception {
        final Activity screen = Host.launch(screenClass).get();
        // Rows arrive after background loads, so printing before this wait could list nothing;
        // 20000 is the limit given to Host.waitFor.
        Host.waitFor(() -> !ScreensTest.rowTitles(screen).isEmpty(), 20000);
        System.out.println("== " + screenClass.getSimpleName() + ": " + screen.getTitle());
        TextView nowPlaying = screen.findViewById(R.id.track_title);
        System.out.println("   controls: " + nowPlaying.getText());
        for (String title : ScreensTest.rowTitles(screen)) {
            System.out.println("   - " + title);
        }
        View root = screen.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at exactly 480 by 800 pixels, which is
        // the w480dp-h800dp size at mdpi, so the drawing fills the bitmap exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + screenClass.getSimpleName() + ".png");
        // Creates target/screens on the first run, where the file stream would otherwise fail.
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("   saved " + out);
    }
}
