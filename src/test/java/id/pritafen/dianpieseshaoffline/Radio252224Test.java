/*
 * Covers the Radio252224 screen in the same style as the other screen tests, but launches it in
 * @Before and waits until "Radio 2 live" is playing, so each test starts with playback under way.
 * Rows are read through ScreenRunner, context menus are built from a row's view holder and
 * searched by group id, and dialogs are taken as the latest one shown. Besides the playback
 * controls, sharing and track info, the tests check that shuffle survives a refresh, that offline
 * groups drive the player from a row, and that a file saved for offline plays from the cache.
 * tearDown stops the runner, resets DataSource and stops any stub server.
 */
package id.pritafen.dianpieseshaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import id.pritafen.dianpieseshaoffline.stub.StreamServer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Radio252224 screen as the launcher starts it (a fresh launch plays the live stream), with
 * the services it binds and starts running: one test a job.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio252224Test {

    private static final String STREAM = "http://localhost:8000/stream";

    private final ScreenRunner runner = new ScreenRunner();
    private ActivityController<Radio252224> controller;
    private StreamServer server;

    @Before
    public void start() {
        controller = runner.start(Radio252224.class);
        // Matching the title as well as isPlaying makes sure that the first row, and not some
        // other track, is what started.
        runner.settle(() -> playing("Radio 2 live"));
    }

    @After
    public void tearDown() {
        runner.stop();
        // This undoes the file descriptor transform that trackInfoOfTheAssetShowsItsTags installs,
        // which would otherwise carry into later tests.
        DataSource.reset();
        if (server != null) {
            server.stop();
        }
    }

    private Radio252224 screen() {
        return controller.get();
    }

    private AudioService audio() {
        return runner.service(AudioService.class);
    }

    private boolean playing(String title) {
        // Both checks must hold, so a paused or stopped player, or a different track, gives false.
        return audio().isPlaying() && title.equals(audio().getCurrentItem().title);
    }

    private String text(int id) {
        return ScreenRunner.text(screen().getWindow().getDecorView(), id);
    }

    /** The items of a row's context menu, as a long press builds it. */
    private List<MenuItem> menu(int position) {
        // The returned rows are ignored; the call is made only before the view holder lookup
        // below.
        ScreenRunner.rows(screen());
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /** Picks the row's context menu item of group. */
    private void pick(int position, int group) {
        for (MenuItem item : menu(position)) {
            if (item.getGroupId() == group) {
                // Only the first item of the group is picked, and the screen must report that it
                // handled the item.
                assertTrue(screen().onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no group " + group + " on row " + position);
    }

    /** Opens a row's track info and returns the info dialog once it shows. */
    private Dialog trackInfo(int position) {
        pick(position, 6);
        // Any dialog other than a support AlertDialog, shown first, is passed over while waiting.
        runner.settle(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private static String text(Dialog dialog, int id) {
        return ScreenRunner.text(dialog.getWindow().getDecorView(), id);
    }

    @Test
    public void listAppearsAndTheStreamPlays() {
        // Only the playing row carries the Playing status; the other rows end with an empty third
        // field.
        assertEquals(Arrays.asList("Radio 2 live | The live stream of Radio 2 | Playing",
                "Radio 2 station ID | The short tone that opens Radio 2's programmes | ",
                "Radio 2 replay | A file from the local stream server. | "), ScreenRunner.rows(screen()));
        assertEquals(AudioService.PlayerState.Playing, audio().getPlayerState());
        assertEquals(STREAM, audio().getCurrentItem().uri);
        assertEquals("Radio 2 live", text(R.id.track_title));
    }

    @Test
    public void pauseAndStop() {
        screen().findViewById(R.id.pause).performClick();
        runner.settle(() -> audio().isPaused());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.pause).getVisibility());

        screen().findViewById(R.id.stop).performClick();
        runner.settle(() -> audio().isStopped());
        // Stopping resets the elapsed time to 0:00 and clears the title.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void theBlinkStopsWithTheScreenAndStartsAgainWithIt() {
        runner.assertTheBlinkFollowsTheScreen(controller);
    }

    @Test
    public void shuffleChosenInTheMenuOutlivesARefresh() {
        // The current playlist object is kept so that the wait below ends only once the refresh
        // has installed a new one.
        Playlist before = audio().getPlaylist();
        shadowOf(screen()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen()).clickMenuItem(R.id.refresh);
        runner.settle(() -> audio().getPlaylist() != before);
        // The new playlist keeps the shuffle mode chosen before the refresh.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        shadowOf(screen()).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio 2 live " + STREAM,
                shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Picking group 4 on row 1 starts a send whose text holds that row's title with no URI.
        pick(1, 4);
        assertEquals("Listening to Radio 2 station ID",
                shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStats() throws Exception {
        server = ScreenRunner.startServer(new File("."));
        server.setSongTitle("Evening News");
        Dialog info;
        try (InputStream listener = new URL("http://127.0.0.1:8000/stream").openStream()) {
            // Reading from an open connection keeps one listener on the server while the dialog
            // fetches its stats.
            listener.read(new byte[44]);
            info = trackInfo(0);
        }
        // The title shows the row title, a blank line, and then the server's song title.
        assertEquals("Radio 2 live\n\nEvening News", text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Stream is online\nListeners: 1 (1 unique)\n"));
        assertTrue(stats, stats.endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTags() {
        // Every asset descriptor counts as one data source, tagged here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every asset descriptor maps to the string "asset", so this one data source receives all
        // the tags added below.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio 2");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jingles");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        Dialog info = trackInfo(1);
        assertEquals(Arrays.asList("Radio 2", "Jingles", "2021"), Arrays.asList(text(info, R.id.artist_text),
                text(info, R.id.album_text), text(info, R.id.year_text)));
        // An asset shows no stream server section.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void rotatingWhileAnAssetsInfoIsFetchedBeforeThePlaylistLoadsEndsTheLookup() {
        pick(1, 6);
        controller.recreate();
        // Android shows the saved progress dialog again at once; Robolectric leaves it to us.
        screen().showDialog(3);
        runner.settle(() -> ScreenRunner.rows(screen()).size() == 3);
        // After recreation, the interrupted lookup ends with the track-not-found toast.
        assertEquals(screen().getString(R.string.error_track_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineGroupsActOnARow() {
        // The screen bound the cache service and made the shared cache file current.
        assertNotNull(AudioCacheService.getCache(AudioCacheService.SHARED_CACHE_FILE));
        // The live stream is never saved for offline.
        for (MenuItem item : menu(0)) {
            // Groups 11 and 12 must not appear anywhere in the stream row's menu.
            assertFalse(item.getGroupId() == 11 || item.getGroupId() == 12);
        }
        // Letting 5 s of playback pass gives a position to check after the next pick.
        runner.idleFor(5000);
        pick(0, 16);
        runner.settle(() -> audio().isPaused());
        // The position must be at least the 5000 ms that were idled.
        assertTrue(audio().getCurrentPosition() >= 5000);
        pick(0, 18);
        runner.settle(() -> true);
        // After group 18 is picked, the position is back at 0.
        assertEquals(0, audio().getCurrentPosition());
        pick(0, 17);
        runner.settle(() -> audio().isStopped());
        pick(1, 15);
        runner.settle(() -> playing("Radio 2 station ID"));
        // Row 1 now carries the Playing status that row 0 had before.
        assertEquals("Radio 2 station ID | The short tone that opens Radio 2's programmes | Playing",
                ScreenRunner.rows(screen()).get(1));
    }

    @Test
    public void saveForOfflineDownloadsTheFileRowThenPlaysItFromTheCache() throws Exception {
        server = ScreenRunner.serveTrack3(new byte[30000]);
        runner.assertRowFollowsTheCache(screen(), 2, group -> pick(2, group));
        pick(2, TrackListAdapter.GROUP_SAVE_FOR_OFFLINE);
        runner.assertPlaysFromCache(ScreenRunner.TRACK3, 30000);
    }

    @Test
    public void listAndPlayerSurviveRecreation() {
        List<String> rows = ScreenRunner.rows(screen());
        controller.recreate();
        runner.settle(() -> ScreenRunner.rows(screen()).size() == 3);
        // The rows after recreation must equal those captured before it, status included.
        assertEquals(rows, ScreenRunner.rows(screen()));
        assertTrue(playing("Radio 2 live"));
        assertEquals("Radio 2 live", text(R.id.track_title));
    }
}
