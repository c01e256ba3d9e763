/*
 * Opens one screen class, named by the screen property, while a local StreamServer serves a copy
 * of Audio437679's track1.wav as track3.mp3. It then prints what the screen shows and paints it to
 * a PNG. ScreenRunner does the work: start settles until the track list has rows, and idleFor
 * advances the main looper by two seconds. layOut then sizes the window before the decor view is
 * drawn into an ARGB bitmap. The finally block always stops the screens and services first and the
 * server last, even when the screen fails to settle.
 */
package id.pritafen.dianpieseshaoffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import id.pritafen.dianpieseshaoffline.stub.StreamServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs one screen (system property "screen", Audio437679 by default) under Robolectric with the
 * stub stream server on localhost:8000, lets it settle for two seconds, prints what it shows
 * (title, rows, now-playing text) and writes a PNG of it to target/SCREEN.png. Not part of the
 * test run (app.xml excludes it); start it with
 * {@code mvn -q -B test -Dtest=RunScreen -Dscreen=Audio437679}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunScreen {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("screen", "Audio437679");
        // Class.forName needs the full name, so the property is resolved inside this class's
        // package; asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(RunScreen.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
        // The server's files: Audio437679's URL row, a copy of one of its tones.
        File folder = Files.createTempDirectory("files").toFile();
        Files.copy(Paths.get("src/main/assets/Audio437679/track1.wav"), new File(folder, "track3.mp3").toPath());
        StreamServer server = ScreenRunner.startServer(folder);
        ScreenRunner runner = new ScreenRunner();
        try {
            Activity screen = runner.start(type).get();
            runner.idleFor(2000);

            System.out.println("Screen: " + name);
            System.out.println("Title: " + screen.getTitle());
            System.out.println("Rows:");
            for (String row : ScreenRunner.rows(screen)) {
                System.out.println("  " + row);
            }
            View decor = screen.getWindow().getDecorView();
            System.out.println("Now playing: " + ScreenRunner.text(decor, R.id.track_title));

            // rows lays the window out only when the screen has a recycler, so laying out again
            // here gives the decor view the display's size; createBitmap throws for a zero width
            // or height.
            ScreenRunner.layOut(screen);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // FileOutputStream does not create the target folder, so it must already exist.
            File png = new File("target", name + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            runner.stop();
            server.stop();
        }
    }
}
