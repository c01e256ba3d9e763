package id.pritafen.dianpieseshaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import id.pritafen.dianpieseshaoffline.stub.StreamServer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Radio252224 screen with its services: AudioService and AudioCacheService are bound through
 * Robolectric, and the services the screen starts (player, playlist manager, cache) are run here.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio252224Test {

    private static final String STREAM = "http://localhost:8000/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Radio252224> controller;
    private StreamServer server;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent start = new Intent("id.pritafen.dianpieseshaoffline.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.onBind(start));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
        controller = Robolectric.buildActivity(Radio252224.class).setup();
        settle();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Runs the services the screen started (a bound service's intent is listed too, without an
     * action), and what they post, until nothing is left.
     */
    private void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (service.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (service.equals(Radio252224_PlaylistManager.class.getName())) {
                ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(Radio252224_PlaylistManager.class)
                        .create().get(), "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
        }
    }

    private Radio252224 screen() {
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private void select(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen().onContextItemSelected(item);
        settle();
    }

    /** Opens the track info of a row and waits for its lookup; returns the info dialog's text. */
    private String trackInfo(int row, int viewId) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen().onContextItemSelected(item);
        screen().trackInfoTask.get(20, TimeUnit.SECONDS);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    private String rowTitle(int row) {
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }

    @Test
    public void listAppearsAndTheStreamPlays() {
        assertEquals("Radio 2 live", rowTitle(0));
        assertEquals("Radio 2 station ID", rowTitle(1));
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
        assertEquals(STREAM, audio.getCurrentItem().uri);
        assertEquals("Radio 2 live", text(R.id.track_title));
    }

    @Test
    public void pauseAndStop() {
        screen().findViewById(R.id.pause).performClick();
        settle();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.pause).getVisibility());

        screen().findViewById(R.id.stop).performClick();
        settle();
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        shadowOf(screen()).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Radio 2 live") + " " + STREAM,
                shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        select(4, 1);
        assertEquals(app.getString(R.string.listening_to, "Radio 2 station ID"),
                shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStats() throws Exception {
        server = new StreamServer(8000, new File("."));
        server.setSongTitle("Evening News");
        server.start();
        try (InputStream listener = new URL("http://127.0.0.1:8000/stream").openStream()) {
            listener.read(new byte[44]);
            String stats = trackInfo(0, R.id.shoutcast_text);
            assertTrue(stats, stats.contains(app.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(stats, stats.contains(app.getString(R.string.metadata_bitrate, 128)));
        }
        String title = text(ShadowDialog.getLatestDialog(), R.id.title_text);
        assertTrue(title, title.startsWith("Radio 2 live") && title.endsWith("Evening News"));
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTags() throws Exception {
        // Every descriptor of the asset is the same data source, whichever opened it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Radio252224/station_id.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 2");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jingles");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        assertEquals("Radio 2", trackInfo(1, R.id.artist_text));
        assertEquals("Jingles", text(ShadowDialog.getLatestDialog(), R.id.album_text));
        assertEquals("2021", text(ShadowDialog.getLatestDialog(), R.id.year_text));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void offlineGroupsActOnARow() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        select(16, 0);
        assertTrue(audio.isPaused());
        assertTrue(audio.getCurrentPosition() > 0);
        select(18, 0);
        assertEquals(0, audio.getCurrentPosition());
        select(17, 0);
        assertTrue(audio.isStopped());
        select(14, 0);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void listAndPlayerSurviveRecreation() {
        controller.recreate();
        settle();
        assertEquals("Radio 2 live", rowTitle(0));
        assertEquals("Radio 2 station ID", rowTitle(1));
        assertTrue(audio.isPlaying());
        assertEquals("Radio 2 live", text(R.id.track_title));
    }
}
