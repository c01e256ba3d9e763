/*
 * Tests AudioCacheService on its own: each test sends it action intents or calls its methods
 * directly. settle then runs the main looper and starts every service the code asked startService
 * for, until a broadcast or cache state shows up. A local HttpServer serves a complete audio file,
 * an HTML page and a slow body that never ends, which stays open until release counts down in
 * tearDown. Every AudioCache broadcast is recorded by its short name in broadcasts. Tests put or
 * clear caches through AudioCacheService.putCache wherever they need the service to load a file
 * from disk afresh.
 */
package id.pritafen.dianpieseshaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The offline cache as the screens drive it: AudioCacheService's actions and calls, with the
 * services it starts run as the system would run them, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix for every action, extra and broadcast name the service uses.
     */
    private static final String P = "id.pritafen.dianpieseshaoffline.";
    /**
     * 40000 zero bytes, served as /a.mp3 and compared byte for byte after a download.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first use and destroyed in tearDown. Removing
     * an entry lets a test destroy a service and build it again.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Counted down in tearDown so that /slow.mp3 stops resending and its handler returns.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService acs;
    /**
     * Rises with each command, so every onStartCommand gets a new start id as the system would
     * give.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> reply(ex, "audio/mpeg", AUDIO, AUDIO.length));
        server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", "<html/>".getBytes(), 7));
        // Declares 1 MiB but has 1000-byte chunks, so this download stays in DOWNLOADING until it
        // is cancelled or release is counted down.
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", new byte[1000], 1 << 20));
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these six names are recorded. The prefix is stripped off, so tests check short
        // names such as "DOWNLOADED".
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }, filter);
        // The service is created but not started; commands reach it through command.
        acs = (AudioCacheService) service(AudioCacheService.class).get();
    }

    @After
    public void tearDown() {
        // Released before the services and the server are stopped, so a slow reply ends its loop.
        release.countDown();
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        server.stop(0);
    }

    private void reply(HttpExchange ex, String type, byte[] body, long length) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, length);
        OutputStream out = ex.getResponseBody();
        try {
            // A body shorter than its length is sent again every 20 ms (at most 10 s) until the
            // client goes away or the test ends.
            for (int i = 0; i < 500 && (i == 0 || (length > body.length && release.getCount() > 0)); i++) {
                out.write(body);
                out.flush();
                Thread.sleep(i == 0 ? 0 : 20);
            }
        } catch (IOException | InterruptedException ignored) {
        }
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ServiceController<?> service(Class<? extends Service> type) {
        // A service is created once per class, so later commands and get() reach the same
        // instance.
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /** Starts a command, as startService does. */
    private void command(Class<? extends Service> type, Intent intent) {
        // startCommand is called with no flags and the next start id.
        service(type).withIntent(intent).startCommand(0, ++startId);
    }

    private void command(String action, String extra, String value) {
        // For example, "DOWNLOAD" with "FROM_URI" becomes the action P +
        // "AudioCache.action.DOWNLOAD" with the extra P + "extra.FROM_URI".
        command(AudioCacheService.class, new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value));
    }

    /** Runs the main looper and every service started meanwhile until done (at most 10 s). */
    @SuppressWarnings("unchecked")
    private void settle(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets posted work run before the started services are drained.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Each service the app started is run by its class name, and the looper is idled
                // after each one, so a service that starts another is handled in the same pass.
                command((Class<? extends Service>) Class.forName(next.getComponent().getClassName()), next);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return;
            }
            // Fails after 10 s of wall time. The sleep gives the download threads time to progress
            // between passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private CacheItem.CacheState state(String uri) {
        return acs.getCacheItem(uri).state;
    }

    /** Makes the cache file current with a downloaded entry for uri whose file is on disk. */
    private File keptEntry(String cacheFile, String uri) throws IOException {
        // Builds the entry outside the service: it creates a path, marks the entry downloaded,
        // writes an empty file at that path, then installs the map under cacheFile and makes it
        // current.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        map.setPath(uri, map.createPath(uri));
        map.setDownloaded(uri, true);
        File file = new File(map.getFilePath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        AudioCacheService.putCache(cacheFile, map);
        acs.setCurrentFile(cacheFile);
        return file;
    }

    @Test
    public void downloadWritesFileAndMarksEntry() throws Exception {
        String uri = url("/a.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // DOWNLOADED arrives only after settle has run the services that the command started.
        settle(() -> broadcasts.contains("DOWNLOADED"));
        assertTrue(acs.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(acs.getFilePath(uri)).toPath()));
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() throws Exception {
        String uri = url("/page");
        command("DOWNLOAD", "FROM_URI", uri);
        // A text/html reply ends in ERROR, and neither the final file nor its .part file remains.
        settle(() -> state(uri) == CacheItem.CacheState.ERROR);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(new File(acs.getFilePath(uri)).exists());
        assertFalse(new File(acs.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // Waits until the slow download is under way, then cancels it with a direct call.
        settle(() -> state(uri) == CacheItem.CacheState.DOWNLOADING);
        acs.cancelDownload(uri);
        settle(() -> state(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(acs.getFilePath(uri)).exists());
    }

    @Test
    public void downloadOnDiskAnswersAlreadyInCache() throws Exception {
        String uri = url("/a.mp3");
        keptEntry("kept_cache.dat", uri);
        command("DOWNLOAD", "FROM_URI", uri);
        settle(() -> broadcasts.contains("ALREADY_IN_CACHE"));
        // settle would have made a controller for any FileDownloader started, so its absence shows
        // no download ran. The entry stays READY and the foreground state is stopped.
        assertFalse(services.containsKey(FileDownloader.class));
        assertEquals(CacheItem.CacheState.READY, state(uri));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void saveThenLoadBringsBackEntries() throws Exception {
        String uri = url("/a.mp3");
        AudioCacheService.putCache("saved_cache.dat", new AudioCacheMap(AudioCacheService.getCacheSize(), null));
        acs.setCurrentFile("saved_cache.dat");
        acs.setDownloaded(uri, true);
        acs.setPosition(uri, 4321);
        command("SAVE_CACHE", "FILENAME", "saved_cache.dat");
        settle(() -> broadcasts.contains("SAVED"));

        // Destroying the service and dropping the static map forces LOAD_CACHE to read the entries
        // back from the file.
        services.remove(AudioCacheService.class).destroy();
        settle(() -> true);
        AudioCacheService.putCache("saved_cache.dat", null);
        acs = (AudioCacheService) service(AudioCacheService.class).get();
        command("LOAD_CACHE", "FILENAME", "saved_cache.dat");
        settle(() -> AudioCacheService.getCache("saved_cache.dat") != null);
        AudioCacheMap loaded = AudioCacheService.getCache("saved_cache.dat");
        assertTrue(loaded.isDownloaded(uri));
        assertEquals(4321, loaded.getItem(uri).position);
    }

    @Test
    public void pausedPositionIsSavedWhenTheServiceEndsAndResumedAfter() throws Exception {
        // Every source reports 10000 ms, so 4 s of play never reaches the end of the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Playlist playlist = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio437679_track_files,
                R.array.Audio437679_track_titles, R.array.Audio437679_track_descriptions, R.array.Audio437679_track_types).build();
        AudioService audio = (AudioService) service(AudioService.class).get();
        audio.setPlaylist(playlist);
        acs.setCurrentFile(AudioCacheService.SHARED_CACHE_FILE);
        // Plays index 2 with the shared cache current; 4 s of looper time and then pause should
        // keep about 4000 ms.
        command(AudioService.class, new Intent(audio.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        settle(audio::isPlaying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        command(AudioService.class, new Intent(audio.getPauseAction()));

        File saved = app.getFileStreamPath(AudioCacheService.SHARED_CACHE_FILE);
        services.remove(AudioCacheService.class).destroy();
        // The file appears once the destroyed service has written it, and it must hold 4000 plus
        // or minus 100.
        settle(saved::exists);
        assertEquals(4000, AudioCacheMap.load(saved).getItem(playlist.getUri(2)).position, 100);

        // The static map is cleared and the service is rebuilt, so the position comes from the
        // file on LOADED. Stop and then play resume at about 4000.
        AudioCacheService.putCache(AudioCacheService.SHARED_CACHE_FILE, null);
        acs = (AudioCacheService) service(AudioCacheService.class).get();
        acs.setCurrentFile(AudioCacheService.SHARED_CACHE_FILE);
        settle(() -> broadcasts.contains("LOADED"));
        command(AudioService.class, new Intent(audio.getStopAction()));
        command(AudioService.class, new Intent(audio.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        settle(audio::isPlaying);
        assertEquals(4000, audio.getCurrentPosition(), 100);
        // Cleared again so that the static shared cache does not reach later tests.
        AudioCacheService.putCache(AudioCacheService.SHARED_CACHE_FILE, null);
    }

    @Test
    public void downloadBeforeTheFirstCacheFileJoinsThatFile() throws Exception {
        String uri = url("/a.mp3");
        AudioCacheMap onDisk = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        onDisk.setDownloaded("http://old/1.mp3", true);
        // The file exists on disk, but no map is installed for it and no file is current while the
        // download runs.
        onDisk.save(app.getFileStreamPath("first_named_cache.dat"));
        command("DOWNLOAD", "FROM_URI", uri);
        settle(() -> broadcasts.contains("DOWNLOADED"));

        // Switching to that file afterwards loads it and keeps both the old entry and the new
        // download.
        acs.setCurrentFile("first_named_cache.dat");
        settle(() -> broadcasts.contains("LOADED"));
        AudioCacheMap cache = AudioCacheService.getCache("first_named_cache.dat");
        assertTrue(cache.isDownloaded(uri));
        assertTrue(cache.isDownloaded("http://old/1.mp3"));
        assertTrue(new File(acs.getFilePath(uri)).exists());
    }

    @Test
    public void changeAfterSwitchingFilesIsSavedDespiteTheOldFilesSaveReply() throws Exception {
        String uri = url("/a.mp3");
        AudioCacheService.putCache("old_cache.dat", new AudioCacheMap(AudioCacheService.getCacheSize(), null));
        acs.setCurrentFile("old_cache.dat");
        // QUEUED is set while old_cache.dat is current, and the position is set after the switch.
        // settle waits for a SAVED broadcast before the service is destroyed.
        acs.setState(uri, CacheItem.CacheState.QUEUED);
        AudioCacheService.putCache("new_cache.dat", new AudioCacheMap(AudioCacheService.getCacheSize(), null));
        acs.setCurrentFile("new_cache.dat");
        acs.setPosition(uri, 4321);
        settle(() -> broadcasts.contains("SAVED"));

        File saved = app.getFileStreamPath("new_cache.dat");
        services.remove(AudioCacheService.class).destroy();
        settle(saved::exists);
        // Reading 4321 back from disk shows that the change made after the switch reached
        // new_cache.dat.
        assertEquals(4321, AudioCacheMap.load(saved).getItem(uri).position);
    }

    @Test
    public void mergeCacheMergesOtherFileAndDeletesIt() throws Exception {
        File old = app.getFileStreamPath("Screen_cache.dat");
        AudioCacheMap oldMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        oldMap.setDownloaded("http://old/1.mp3", true);
        oldMap.save(old);
        AudioCacheService.putCache("shared_cache.dat", new AudioCacheMap(AudioCacheService.getCacheSize(), null));
        acs.setCurrentFile("shared_cache.dat");
        acs.setState("http://new/2.mp3", CacheItem.CacheState.QUEUED);

        // settle waits both for LOADED and for Screen_cache.dat to be gone. The merged map holds
        // the old entry and keeps the QUEUED state set before the merge.
        acs.mergeCache("Screen_cache.dat");
        settle(() -> broadcasts.contains("LOADED") && !old.exists());
        assertTrue(acs.isDownloaded("http://old/1.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, state("http://new/2.mp3"));
        assertTrue(AudioCacheService.getCache("shared_cache.dat").isInCache("http://old/1.mp3"));
    }

    @Test
    public void deleteRemovesFileAndResetsEntry() throws Exception {
        String uri = url("/a.mp3");
        File file = keptEntry("delete_cache.dat", uri);
        // DELETE removes the file, clears the downloaded flag and returns the entry to READY.
        command("DELETE", "FROM_URI", uri);
        settle(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(acs.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.READY, state(uri));
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughUpdater() throws Exception {
        String uri = url("/a.mp3");
        AudioCacheService.putCache("first_cache.dat", new AudioCacheMap(AudioCacheService.getCacheSize(), null));
        acs.setCurrentFile("first_cache.dat");
        // The download starts while first_cache.dat is current, and the switch to second_cache.dat
        // happens before settle runs anything. The result lands in first_cache.dat on disk through
        // AudioCacheUpdater and not in the current map.
        acs.downloadCache(uri);
        AudioCacheService.putCache("second_cache.dat", new AudioCacheMap(AudioCacheService.getCacheSize(), null));
        acs.setCurrentFile("second_cache.dat");

        settle(() -> broadcasts.contains("DOWNLOADED"));
        assertTrue(services.containsKey(AudioCacheUpdater.class));
        assertFalse(acs.isInCache(uri));
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("first_cache.dat")).isDownloaded(uri));
    }
}
