/*
 * Drives app screens and services under Robolectric for the tests. The constructor creates
 * AudioCacheService and AudioService once, keeps them in services, and registers their binders
 * with the shadow application, so bindService connects to those instances. settle then pumps the
 * main looper and replays every started-service intent into the same instances until a condition
 * holds. start, idleFor and the assert helpers all build on settle, and stop tears down every
 * screen and service made, so nothing leaks into the next test.
 */
package id.pritafen.dianpieseshaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import id.pritafen.dianpieseshaoffline.stub.StreamServer;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a screen under Robolectric as the app joins it: bindService hands out the real
 * AudioService and AudioCacheService, every service the app starts gets its command (IntentServices
 * on their own worker threads), and the main looper runs until the app has settled.
 */
final class ScreenRunner {

    /** The playlists' file row, served by the stub server (see serveTrack3). */
    static final String TRACK3 = "http://localhost:8000/files/track3.mp3";

    /** Every track the MediaPlayer opens lasts this long (ms) and prepares at once. */
    static final int TRACK_MS = 200000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class in creation order, so each class has one instance for the runner's
     * life and stop destroys them in the order they were made.
     */
    private final Map<Class<?>, ServiceController<?>> services = new LinkedHashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Rises by one per delivered command, so every onStartCommand sees a distinct start id, the
     * first being 1.
     */
    private int startId;

    ScreenRunner() {
        // Every data source, whatever its URI, gets TRACK_MS length and a preparation delay of 0,
        // so the shadow player prepares any track without registering it first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        Intent cache = new Intent(app, AudioCacheService.class);
        // The cache service is registered per intent and the audio service per component only;
        // both binders come from the instances service creates, so a bind and a later start
        // command reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        Intent audio = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(),
                service(AudioService.class).onBind(audio));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent builds each service at most once; the unchecked cast holds because the
        // key is the controller's own service class.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /** Starts the screen and settles until its track list shows rows. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        // setup has already run create, start and resume; zero rows means the list is missing or
        // the adapter has not filled it yet.
        settle(() -> rows(controller.get()).size() > 0);
        return controller;
    }

    /**
     * Idles the main looper and gives every started service its command, until done holds (at
     * most 20 s).
     */
    @SuppressWarnings("unchecked")
    void settle(BooleanSupplier done) {
        // The deadline is checked only after a full pass, so a condition that turns true in the
        // last pass still returns.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // A delivered command may start further services, so the queue is drained until empty,
            // idling the looper after each to run what the command posted.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                    // Robolectric lists bindService's intents too; the cache service's has no action.
                    if (type == AudioCacheService.class && next.getAction() == null) {
                        continue;
                    }
                    // Creates the service when no bind made it yet, so services.get below is never
                    // null.
                    service(type);
                    services.get(type).withIntent(next).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not settle");
            }
            try {
                // Idling the main looper does not wait for IntentService worker threads, so the
                // short sleep lets them progress between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets time pass on the main looper (players advance, time labels tick). */
    void idleFor(long ms) {
        // Fires delayed work posted up to ms ahead, then one settle pass with an always-true
        // condition delivers any service commands that work caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle(() -> true);
    }

    /**
     * Pauses the screen's playback, so its time blinks (it flips every 500 ms): while the screen is
     * stopped the time stays shown; started again, it blinks again.
     */
    void assertTheBlinkFollowsTheScreen(ActivityController<? extends Activity> controller) {
        controller.get().findViewById(R.id.pause).performClick();
        settle(() -> service(AudioService.class).isPaused());
        controller.pause().stop();
        // Eight ticks of 250 ms span two seconds, four 500 ms flips, so a running blink leaves the
        // time hidden at some ticks; 0 means the stopped screen no longer blinks.
        assertEquals(0, hiddenTicks(controller.get()));
        controller.restart().resume();
        assertTrue(hiddenTicks(controller.get()) > 0);
    }

    /** How many of eight ticks of 250 ms end with the screen's time hidden. */
    private int hiddenTicks(Activity screen) {
        int hidden = 0;
        for (int i = 0; i < 8; i++) {
            idleFor(250);
            hidden += screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE ? 1 : 0;
        }
        return hidden;
    }

    /** Destroys the screens and the services (the next test starts afresh). */
    void stop() {
        for (ActivityController<?> controller : screens) {
            // Screens a test already destroyed are skipped; the rest pass through pause and stop
            // first, since destroy follows stop in the lifecycle.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        // putCache is static, so this entry is set to null before the next test runs.
        AudioCacheService.putCache(AudioCacheService.SHARED_CACHE_FILE, null);
    }

    /**
     * Starts the stub stream server on localhost:8000, where the playlists' URLs point, serving
     * the files of folder. Another run may hold the port for a moment: it is tried for 20 s.
     */
    static StreamServer startServer(File folder) throws IOException, InterruptedException {
        // Only BindException is retried, 100 times with 200 ms sleeps, which is the 20 s; the
        // 101st failure and any other IOException propagate.
        for (int tries = 0; ; tries++) {
            try {
                StreamServer server = new StreamServer(8000, folder);
                server.start();
                return server;
            } catch (BindException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Serves bytes as track3.mp3 on localhost:8000, as the playlists' file row expects. */
    static StreamServer serveTrack3(byte[] bytes) throws IOException, InterruptedException {
        File folder = Files.createTempDirectory("files").toFile();
        Files.write(new File(folder, "track3.mp3").toPath(), bytes);
        return startServer(folder);
    }

    /** Settles until uri plays, then asserts it plays from its kept copy of length bytes. */
    void assertPlaysFromCache(String uri, int length) {
        AudioService audio = service(AudioService.class);
        // Waits until this uri is the item playing, so the checks below concern its copy and not
        // an earlier track.
        settle(() -> audio.isPlaying() && uri.equals(audio.getCurrentItem().uri));
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.SHARED_CACHE_FILE);
        assertTrue(cache.isDownloaded(uri));
        assertEquals(length, new File(cache.getFilePath(uri)).length());
        assertFalse(audio.isStreaming());
    }

    /**
     * Queues the file row at position for offline, then deletes its copy; after each, with nothing
     * but the cache service's broadcasts to redraw the list, the row's state text follows.
     * pick picks a group of that row's context menu.
     */
    void assertRowFollowsTheCache(Activity screen, int position, IntConsumer pick) {
        pick.accept(TrackListAdapter.GROUP_QUEUE_FOR_OFFLINE);
        settle(() -> AudioCacheService.getCache(AudioCacheService.SHARED_CACHE_FILE).isDownloaded(TRACK3));
        // A row reads title | description | state, so endsWith tests the state alone; after the
        // delete the state is empty and only the trailing " | " remains.
        assertTrue(rows(screen).get(position).endsWith(" | " + screen.getString(R.string.track_state_offline)));
        pick.accept(TrackListAdapter.GROUP_DELETE);
        settle(() -> !AudioCacheService.getCache(AudioCacheService.SHARED_CACHE_FILE).isDownloaded(TRACK3));
        assertTrue(rows(screen).get(position).endsWith(" | "));
    }

    /** The rows the track list shows, laid out: their title, description and state texts. */
    static List<String> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // A screen without a recycler gives an empty list, which start's settle condition reads as
        // not yet settled.
        if (list == null) {
            return rows;
        }
        layOut(screen);
        // Only children attached after this layout are read, so rows scrolled out of view are not
        // listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.row_title) + " | " + text(row, R.id.row_description) + " | " + text(row, R.id.row_state));
        }
        return rows;
    }

    /** Measures and lays out the screen's window at the display's size. */
    static View layOut(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        DisplayMetrics display = screen.getResources().getDisplayMetrics();
        // EXACTLY at the display's pixels makes the decor view fill the configured screen, for
        // example 720 by 1280 for RunScreen's w360dp-h640dp-xhdpi at density 2.
        decor.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, display.widthPixels, display.heightPixels);
        return decor;
    }

    /**
     * A missing view gives an empty string, so rows always joins three texts; a view with that id
     * that is not a TextView throws ClassCastException.
     */
    static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }
}
