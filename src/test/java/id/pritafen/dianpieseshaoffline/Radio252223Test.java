package id.pritafen.dianpieseshaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import id.pritafen.dianpieseshaoffline.stub.StreamServer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio252223 with the real AudioService, AudioCacheService and its playlist manager: the
 * services' intents are handed to them as the screen sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio252223Test {

    private static final String STREAM = "http://localhost:8000/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private Radio252223_PlaylistManager manager;
    private ActivityController<Radio252223> controller;

    @Before
    public void setUp() {
        // The stream and the asset prepare at once; the stream lasts an hour.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        manager = Robolectric.buildService(Radio252223_PlaylistManager.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        Intent bind = new Intent("id.pritafen.dianpieseshaoffline.audio.action.START", null, app, AudioService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioService.class), audio.onBind(bind));
        bind = new Intent(app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioCacheService.class), cache.onBind(bind));
        controller = Robolectric.buildActivity(Radio252223.class).setup();
        pump();
    }

    /** Runs the main looper and hands every started service intent to its service. */
    private void pump() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(Radio252223_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            }
        }
    }

    private Radio252223 screen() {
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /** Builds row position's context menu as a long press does and picks the item of group. */
    private void pickRowMenu(int position, int group) {
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull("group " + group + " on row " + position, picked);
        screen().onContextItemSelected(picked);
        pump();
    }

    /** Waits (up to 20 s) for the track-info lookup to open the info dialog and returns it. */
    private Dialog trackInfoDialog() throws Exception {
        for (int i = 0; i < 400 && !screen().showingTrackInfo; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listAppearsAndTheStreamPlays() {
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
        assertEquals(STREAM, audio.getCurrentItem().uri);
        assertEquals("Radio 1 live", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseThenStop() {
        screen().findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());

        screen().findViewById(R.id.stop).performClick();
        pump();
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        shadowOf(screen()).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen().getString(R.string.listening_to, "Radio 1 live") + " " + STREAM,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStats() throws Exception {
        StreamServer server = new StreamServer(8000, new File("."));
        server.setSongTitle("Morning show");
        server.start();
        try (InputStream listener = new URL("http://127.0.0.1:8000/stream").openStream()) {
            listener.read(new byte[44]);
            pickRowMenu(0, 6);
            Dialog dialog = trackInfoDialog();
            assertTrue(text(dialog, R.id.title_text).endsWith("Morning show"));
            String stats = text(dialog, R.id.shoutcast_text);
            assertTrue(stats, stats.contains(screen().getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(stats, stats.contains(screen().getString(R.string.metadata_bitrate, 128)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Radio252223/station_id.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        pickRowMenu(1, 6);
        Dialog dialog = trackInfoDialog();
        assertEquals("Radio 1", text(dialog, R.id.artist_text));
        assertEquals("2021", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void rowGroupsActOnTheirRow() {
        pickRowMenu(0, 16);
        assertTrue(audio.isPaused());
        pickRowMenu(1, 15);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        pickRowMenu(1, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void refreshReExpandsAndSyncsTheRowsCacheStates() throws Exception {
        shadowOf(screen()).clickMenuItem(R.id.refresh);
        pump();
        for (int i = 0; i < 400 && cache.getCacheItem(STREAM).state != CacheItem.CacheState.STREAMING; i++) {
            Thread.sleep(50);
        }
        assertEquals(CacheItem.CacheState.STREAMING, cache.getCacheItem(STREAM).state);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void listAndPlayerSurviveRecreation() {
        controller.recreate();
        pump();
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(audio.isPlaying());
        assertEquals("Radio 1 live", text(R.id.track_title));
    }
}
