/*
 * Checks that the tag and stats tasks report to every listener interface the screens use. Each
 * task runs once per interface against one Recorder, and the ordered list of calls is compared at
 * the end. Remote tasks read the stats page of a local server, while tag tasks read metadata that
 * ShadowMediaMetadataRetriever is told to return. finish blocks on the background work and then
 * idles the main looper, so each callback lands in calls before the next task starts and the order
 * is fixed.
 */
package id.pritafen.dianpieseshaoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import id.pritafen.dianpieseshaoffline.stub.StreamServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Every listener shape the screens implement, writing down what it is told. */
    static class Recorder implements StreamStatsFetcher.DownloadListener, TrackInfoTask.Callback,
            RemoteInfoTask.OnTaskResultListener, TrackInfoCallback, MusicInfoDisplayer.Callback, ReaderListener {
        final List<String> calls = new ArrayList<>();

        /**
         * Compares by identity, so only the object StreamStats.empty() returns prints as empty;
         * other stats print their seven fields in the stats page's order.
         */
        static String stats(StreamStats s) {
            return s == StreamStats.empty() ? "empty" : s.currentListeners + "," + s.streamStatus + "," + s.peakListeners
                    + "," + s.maxListeners + "," + s.uniqueListeners + "," + s.bitrate + "," + s.getSongTitle();
        }

        public void onStats(StreamStats s) { calls.add("onStats " + stats(s)); }
        public void onFailure(String html, int code) { calls.add("onFailure " + html + " " + code); }
        public void onStatsReceived(StreamStats s) { calls.add("onStatsReceived " + stats(s)); }
        public void onBadHtml(String html) { calls.add("onBadHtml " + html); }
        public void onRequestError() { calls.add("onRequestError"); }
        public void onTaskResult(RemoteInfoTask task, StreamStats s) { calls.add("onTaskResult " + stats(s)); }
        public void onTrackInfo(TrackInfo i) {
            calls.add(i == null ? "onTrackInfo null" : "onTrackInfo " + i.artist + "|" + i.album + "|" + i.year);
        }
        public void handleError(String message) { calls.add("handleError"); }
        public void setMetadata(GeneralMetadata g, MusicMetadata m) {
            calls.add("setMetadata " + m.getDescription() + "|" + m.artist + "|" + m.album + "|" + m.year);
        }
        public void onMediaFormatException(TrackInfoTask task, String message) { calls.add("onMediaFormatException"); }
        public void onCloseException(TrackInfoTask task, String message) { calls.add("onCloseException"); }
        public void onBadContent(TrackInfoTask task, String message) { calls.add("onBadContent"); }
        public void onTrackInfo(TrackInfoTask task, String title, String album, String artist, String year,
                                String description) {
            calls.add("onTrackInfo " + title + "|" + album + "|" + artist + "|" + year + "|" + description);
        }
    }

    private final Recorder recorder = new Recorder();

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits up to 20 s for the background work, and the idle runs the result callbacks
        // posted to the main looper; without it, calls could still be empty.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runRemote(String url) throws Exception {
        // The cast chooses the constructor, and with it the listener interface the task reports
        // to; the same url goes to all three in turn.
        finish(new RemoteInfoTask((StreamStatsFetcher.DownloadListener) recorder).execute(url));
        finish(new RemoteInfoTask((TrackInfoTask.Callback) recorder).execute(url));
        finish(new RemoteInfoTask((RemoteInfoTask.OnTaskResultListener) recorder).execute(url));
    }

    @Test
    public void remoteInfoTaskDeliversTheServersStats() throws Exception {
        // Port 0 takes a free port, so this test does not clash with a server on 8000.
        StreamServer server = new StreamServer(0, new File("."));
        server.setSongTitle("Night, Live");
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getPort() + "/stream";
            // The server counts a listener before writing the 44-byte WAV header, so reading the
            // header makes sure it has joined; the stream stays open while the stats are fetched.
            try (InputStream listener = new URL(stream).openStream()) {
                listener.read(new byte[44]);
                runRemote(stream);
            }
        } finally {
            server.stop();
        }
        // One listener from one address gives current, peak and unique of 1; status 1, max 32 and
        // bitrate 128 (8000 × 16 / 1000) are the server's fixed values, and the title keeps its
        // comma.
        String stats = "1,1,1,32,1,128,Night, Live";
        assertEquals(Arrays.asList("onStats " + stats, "onStatsReceived " + stats, "onTaskResult " + stats),
                recorder.calls);
    }

    @Test
    public void aPageWithoutStatsOrNoAnswerIsAFailure() throws Exception {
        final String page = "<html><body>Stream offline</body></html>";
        // A plain HttpServer answers /7.html with a page that has no stats line, so the tasks take
        // their bad-page path.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length());
            exchange.getResponseBody().write(page.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            runRemote(stream);
        } finally {
            server.stop(0);
        }
        // After stop nothing listens on that port, so the request itself fails: code -2 and
        // onRequestError instead of -1 and onBadHtml, and the result listener again gets empty
        // stats.
        runRemote(stream);
        assertEquals(Arrays.asList("onFailure " + page + " -1", "onBadHtml " + page, "onTaskResult empty",
                "onFailure null -2", "onRequestError", "onTaskResult empty"), recorder.calls);
    }

    private AssetFileDescriptor taggedAsset() throws Exception {
        // The tags are registered under a DataSource made from the same descriptor, offset and
        // length the task is handed, so they are registered again for each task.
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio437679/track1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");
        return asset;
    }

    @Test
    public void tagTasksDeliverTheTagsToEachListener() throws Exception {
        finish(new AssetInfoTask((TrackInfoCallback) recorder).execute(taggedAsset()));
        finish(new AssetInfoTask((MusicInfoDisplayer.Callback) recorder).execute(taggedAsset()));
        finish(new AssetInfoTask((ReaderListener) recorder).execute(taggedAsset()));
        String url = "http://127.0.0.1/song.mp3";
        // A URL's metadata is keyed by its string; here only an album is set.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Radio Days");
        finish(new StreamInfoTask((TrackInfoCallback) recorder).execute(url));
        finish(new StreamInfoTask((MusicInfoDisplayer.Callback) recorder).execute(url));
        finish(new StreamInfoTask((ReaderListener) recorder).execute(url));
        // Each listener sees its own set of tags: TrackInfoCallback prints artist|album|year as
        // Oscillator||2024, Callback puts the title Tone first as the description, and
        // ReaderListener ends with the genre Test as its description.
        assertEquals(Arrays.asList("onTrackInfo Oscillator||2024", "setMetadata Tone|Oscillator||2024",
                "onTrackInfo Tone||Oscillator|2024|Test", "onTrackInfo |Radio Days|", "setMetadata ||Radio Days|",
                "onTrackInfo |Radio Days|||"), recorder.calls);
    }

    @Test
    public void aFileWithoutTagsOrUnreadableReachesEachListener() throws Exception {
        String untagged = "/sdcard/untagged.mp3";
        String broken = "/sdcard/broken.mp3";
        // Only broken is told to throw; untagged has no metadata at all, so the two paths separate
        // the no-tags case from the unreadable one.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        // All three listeners run for one path before the next, so calls holds the untagged
        // results first, then the broken ones.
        for (String path : new String[]{untagged, broken}) {
            finish(new StreamInfoTask((TrackInfoCallback) recorder).execute(path));
            finish(new StreamInfoTask((MusicInfoDisplayer.Callback) recorder).execute(path));
            finish(new StreamInfoTask((ReaderListener) recorder).execute(path));
        }
        // Without tags Radio252223's Callback still gets setMetadata, every tag empty.
        assertEquals(Arrays.asList("onTrackInfo null", "setMetadata |||", "onBadContent",
                "onTrackInfo null", "handleError", "onMediaFormatException"), recorder.calls);
    }
}
