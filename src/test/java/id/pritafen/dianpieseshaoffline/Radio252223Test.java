/*
 * Launches the Radio252223 screen through ScreenRunner, which also holds the AudioService and
 * AudioCacheService the screen uses. The tests check what a user sees and triggers: the track
 * list, the player buttons, the share and refresh menu items, row context menus and the track info
 * dialog. Row actions are driven by building a row's context menu as a long press would, selecting
 * the item of a given group id, and then settling the runner until a condition holds. tearDown
 * stops the runner and any stub stream server a test started, so every test begins from a fresh
 * launch.
 */
package id.pritafen.dianpieseshaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import id.pritafen.dianpieseshaoffline.stub.StreamServer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Radio252223 screen as the launcher starts it, with the services it binds and starts
 * running: one test a job.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio252223Test {

    /**
     * The first row plays this URI, and both the shared text and the cache entry are checked
     * against it.
     */
    private static final String STREAM = "http://localhost:8000/stream";

    /**
     * Each test gets its own runner, which tearDown stops.
     */
    private final ScreenRunner runner = new ScreenRunner();
    private ActivityController<Radio252223> controller;
    private StreamServer server;

    @After
    public void tearDown() {
        runner.stop();
        // Only the tests that serve a track or stream stats start a server.
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the screen; a fresh launch plays the first row, the live stream. */
    private Radio252223 start() {
        controller = runner.start(Radio252223.class);
        // Waiting here for playback keeps the tests from racing the service's prepare.
        runner.settle(() -> audio().isPlaying());
        return controller.get();
    }

    private AudioService audio() {
        return runner.service(AudioService.class);
    }

    /** Picks the row's item of group, then settles. */
    private void pick(Radio252223 screen, int position, int group) {
        choose(screen, position, group);
        // The condition is always true, so callers check the result of the pick themselves.
        runner.settle(() -> true);
    }

    /** Builds the row's context menu as a long press does and picks its item of group. */
    private void choose(Radio252223 screen, int position, int group) {
        // Laying out first makes the RecyclerView bind its rows; otherwise the view holder lookup
        // below would return null.
        ScreenRunner.layOut(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            // If a group has several items, the last one found is picked.
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        // A missing group fails here with the row and group named, rather than with a
        // NullPointerException on the next line.
        assertNotNull("group " + group + " on row " + position, picked);
        screen.onContextItemSelected(picked);
    }

    /** Picks Track info on the row and returns the info dialog once the lookup has opened it. */
    private Dialog trackInfo(Radio252223 screen, int position) {
        pick(screen, position, 6);
        // The dialog opens only after a lookup, so the runner waits for the screen's
        // showingTrackInfo flag before the latest dialog is read.
        runner.settle(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listAppearsAndTheStreamPlays() {
        Radio252223 screen = start();
        List<String> rows = ScreenRunner.rows(screen);
        assertEquals(3, rows.size());
        // The row text begins with the title and the description joined by " | ".
        assertTrue(rows.get(0), rows.get(0).startsWith("Radio 1 live | The live stream of Radio 1"));
        assertEquals(AudioService.PlayerState.Playing, audio().getPlayerState());
        assertEquals(STREAM, audio().getCurrentItem().uri);
        assertEquals("Radio 1 live", ScreenRunner.text(ScreenRunner.layOut(screen), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void pauseThenStop() {
        Radio252223 screen = start();
        screen.findViewById(R.id.pause).performClick();
        runner.settle(() -> audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        runner.settle(() -> audio().isStopped());
        // Stopping clears the title shown in the player bar.
        assertEquals("", ScreenRunner.text(ScreenRunner.layOut(screen), R.id.track_title));
    }

    @Test
    public void theBlinkStopsWithTheScreenAndStartsAgainWithIt() {
        start();
        runner.assertTheBlinkFollowsTheScreen(controller);
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        Radio252223 screen = start();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is the listening_to string filled with the title, then a space and the stream
        // URI.
        assertEquals(screen.getString(R.string.listening_to, "Radio 1 live") + " " + STREAM,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStats() throws Exception {
        // The stub server serves from the working directory and reports the song title set on the
        // next line.
        server = ScreenRunner.startServer(new File("."));
        server.setSongTitle("Morning show");
        Radio252223 screen = start();
        // Holding one connection open and reading from it gives the server one listener while the
        // dialog fetches its stats.
        try (InputStream listener = new URL("http://127.0.0.1:8000/stream").openStream()) {
            listener.read(new byte[44]);
            Dialog dialog = trackInfo(screen, 0);
            // The title ends with the song title the server reports.
            assertTrue(ScreenRunner.text(dialog.getWindow().getDecorView(), R.id.title_text).endsWith("Morning show"));
            String stats = ScreenRunner.text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
        }
    }

    @Test
    public void trackInfoOfTheUntaggedAssetShowsItsRow() {
        View dialog = trackInfo(start(), 1).getWindow().getDecorView();
        assertEquals("Radio 1 station ID", ScreenRunner.text(dialog, R.id.title_text));
        assertEquals("The short tone that opens Radio 1's programmes", ScreenRunner.text(dialog, R.id.description_text));
        // An untagged asset shows its row's title and description and hides the artist line.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void rotatingWhileAnAssetsInfoIsFetchedBeforeThePlaylistLoadsEndsTheLookup() {
        // The info lookup is started but not settled, so the recreation below interrupts it.
        choose(start(), 1, 6);
        controller.recreate();
        // Android shows the saved progress dialog again at once; Robolectric leaves it to us.
        controller.get().showDialog(3);
        // The test passes once the recreated screen lists three rows and playback has outlived the
        // interrupted lookup.
        runner.settle(() -> ScreenRunner.rows(controller.get()).size() == 3);
        assertTrue(audio().isPlaying());
    }

    @Test
    public void rowGroupsActOnTheirRow() {
        Radio252223 screen = start();
        // Each group acts on its own row: pause on row 0, then play on row 1, which moves the
        // playlist's current index to 1, then stop on row 1.
        pick(screen, 0, TrackListAdapter.GROUP_PAUSE);
        assertTrue(audio().isPaused());
        pick(screen, 1, TrackListAdapter.GROUP_PLAY);
        runner.settle(() -> audio().isPlaying());
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        pick(screen, 1, TrackListAdapter.GROUP_STOP);
        assertTrue(audio().isStopped());
    }

    @Test
    public void saveForOfflineDownloadsTheFileRowThenPlaysItFromTheCache() throws Exception {
        server = ScreenRunner.serveTrack3(new byte[30000]);
        Radio252223 screen = start();
        // The runner's shared cache check drives row 2 through this screen's pick before the row
        // is saved for offline below.
        runner.assertRowFollowsTheCache(screen, 2, group -> pick(screen, 2, group));
        pick(screen, 2, TrackListAdapter.GROUP_SAVE_FOR_OFFLINE);
        // The 30000 bytes served as track 3 are expected to play from the cache.
        runner.assertPlaysFromCache(ScreenRunner.TRACK3, 30000);
    }

    @Test
    public void refreshReExpandsAndTheCacheSyncMarksThePlayingRow() {
        Radio252223 screen = start();
        AudioCacheService cache = runner.service(AudioCacheService.class);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // After the refresh, the runner waits until the cache marks the playing stream as
        // STREAMING.
        runner.settle(() -> cache.getCacheItem(STREAM).state == CacheItem.CacheState.STREAMING);
        assertTrue(audio().isPlaying());
    }

    @Test
    public void listAndPlayerSurviveRecreation() {
        start();
        controller.recreate();
        runner.settle(() -> ScreenRunner.rows(controller.get()).size() == 3);
        assertTrue(audio().isPlaying());
        assertEquals("Radio 1 live", ScreenRunner.text(ScreenRunner.layOut(controller.get()), R.id.track_title));
    }
}
