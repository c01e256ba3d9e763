/*
 * Drives the Audio437679 screen through ScreenRunner, which starts the activity with the services
 * it binds and starts, and runs the looper until a condition holds. Each test launches the screen
 * and waits for the first track to play. It then acts through views, the options menu or a row's
 * context menu, and checks the views, the AudioService state, the shared cache, or what leaves the
 * app: a share intent, a ringtone row or a toast. Context menu items are found by group id: menu
 * builds the menu a long press would, and pick selects the item of one group. tearDown stops the
 * runner, resets DataSource and stops a stream server if one was started, so no state carries into
 * the next test.
 */
package id.pritafen.dianpieseshaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import id.pritafen.dianpieseshaoffline.stub.StreamServer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio437679 screen as the launcher starts it, with the services it binds and starts
 * running: one test a job.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio437679Test {

    /**
     * The key the shared cache keeps the third row's entry under. It is passed to getItem and to
     * assertPlaysFromCache.
     */
    private static final String TRACK3 = ScreenRunner.TRACK3;

    private final ScreenRunner runner = new ScreenRunner();
    /**
     * Set only by the test that serves track 3 and null in the others, which is why tearDown
     * checks it.
     */
    private StreamServer server;

    @After
    public void tearDown() {
        runner.stop();
        // The descriptor transform is set through a static call, so without this reset one test's
        // tagging would reach the next test.
        DataSource.reset();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Every test that uses this begins with AudioService playing Tone A, the first row.
     */
    private Audio437679 start() {
        Audio437679 screen = runner.start(Audio437679.class).get();
        // A fresh launch plays the first track.
        runner.settle(() -> playing("Tone A"));
        return screen;
    }

    private AudioService audio() {
        return runner.service(AudioService.class);
    }

    private boolean playing(String title) {
        // The && makes sure getCurrentItem().title is read only while the service reports it is
        // playing.
        return audio().isPlaying() && title.equals(audio().getCurrentItem().title);
    }

    private static View view(Audio437679 screen, int id) {
        return screen.findViewById(id);
    }

    private static String text(Audio437679 screen, int id) {
        return ScreenRunner.text(screen.getWindow().getDecorView(), id);
    }

    private static View row(Audio437679 screen, int position) {
        // rows is called only for what it does to the screen, and its result is dropped.
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, and
        // itemView would then throw.
        ScreenRunner.rows(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The groups of a row's context menu, as a long press builds it. */
    private static List<Integer> menu(Audio437679 screen, int position, List<MenuItem> items) {
        // Fills a ContextMenuBuilder through the row's own createContextMenu, just as a long press
        // does, so no touch event is needed.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        // items and groups grow in step, so an index into the returned groups is the index of the
        // same item in items. This holds only if the caller passes an empty list, as every caller
        // here does.
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the row's context menu item of group. */
    private static void pick(Audio437679 screen, int position, int group) {
        List<MenuItem> items = new ArrayList<>();
        // indexOf returns the first item of that group, or -1 when the row has no such group,
        // which the next assert reports with the row and group.
        int index = menu(screen, position, items).indexOf(group);
        assertTrue("no group " + group + " on row " + position, index >= 0);
        // The screen must return true, meaning it handled the item and did not pass it on.
        assertTrue(screen.onContextItemSelected(items.get(index)));
    }

    @Test
    public void listAppearsFromTheExpansionAndSurvivesRecreation() {
        ActivityController<Audio437679> controller = runner.start(Audio437679.class);
        runner.settle(() -> playing("Tone A"));
        // Each row reads "title | description | state", and only the playing row has Playing in
        // the third field.
        List<String> rows = Arrays.asList("Tone A | One second of 440 Hz. | Playing",
                "Tone E | One second of 660 Hz. | ", "Track 3 | A file from the local stream server. | ");
        assertEquals(rows, ScreenRunner.rows(controller.get()));
        // By the time the first track plays, the expanded playlist has already been saved.
        assertEquals(PlaylistStatus.SAVED, Audio437679_PlaylistManager.readStatus(controller.get()));

        // recreate tears the activity down and builds it again. The list is compared only after
        // settle has seen three rows, and the title must still be Tone A.
        controller.recreate();
        runner.settle(() -> ScreenRunner.rows(controller.get()).size() == 3);
        assertEquals(rows, ScreenRunner.rows(controller.get()));
        assertEquals("Tone A", text(controller.get(), R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        Audio437679 screen = start();
        row(screen, 1).performClick();
        runner.settle(() -> playing("Tone E"));

        assertEquals("Tone E", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, view(screen, R.id.pause).getVisibility());
        assertEquals(View.GONE, view(screen, R.id.play).getVisibility());
        assertEquals("3:20", text(screen, R.id.time_total));
        // Three seconds of looper time later the current time reads 0:03, so it follows the
        // player's position in whole seconds.
        runner.idleFor(3000);
        assertEquals("0:03", text(screen, R.id.time_current));
        assertEquals("Tone E | One second of 660 Hz. | Playing", ScreenRunner.rows(screen).get(1));
    }

    @Test
    public void pauseNextAndPrevious() {
        Audio437679 screen = start();
        view(screen, R.id.pause).performClick();
        // The test waits on the service's paused state and not on the view, then checks that play
        // has replaced pause.
        runner.settle(() -> audio().isPaused());
        assertEquals(View.VISIBLE, view(screen, R.id.play).getVisibility());
        // The time blinks while paused.
        int shown = view(screen, R.id.time_current).getVisibility();
        // Half a second later the visibility must differ from the value read before, so the blink
        // toggles within 500 ms.
        runner.idleFor(500);
        assertNotEquals(shown, view(screen, R.id.time_current).getVisibility());

        view(screen, R.id.next).performClick();
        runner.settle(() -> playing("Tone E"));
        view(screen, R.id.prev).performClick();
        runner.settle(() -> playing("Tone A"));
        // Once playback resumes, the time stays visible instead of blinking.
        assertEquals(View.VISIBLE, view(screen, R.id.time_current).getVisibility());
    }

    @Test
    public void theBlinkStopsWithTheScreenAndStartsAgainWithIt() {
        ActivityController<Audio437679> controller = runner.start(Audio437679.class);
        runner.settle(() -> playing("Tone A"));
        // The checks live in ScreenRunner; this test only hands it a screen already playing Tone
        // A.
        runner.assertTheBlinkFollowsTheScreen(controller);
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleAndAreRemembered() {
        ActivityController<Audio437679> controller = runner.start(Audio437679.class);
        Audio437679 screen = controller.get();
        // Traced: the first click shows the repeat-one icon, and a second click gives ALL_TRACKS
        // in the service. On the new screen, one more click gives OFF, so the cycle wraps round.
        view(screen, R.id.indicator_repeat).performClick();
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) view(screen, R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        view(screen, R.id.indicator_repeat).performClick();
        view(screen, R.id.indicator_shuffle).performClick();
        // The condition always holds, so this call only lets pending work run before the service
        // is queried.
        runner.settle(() -> true);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());

        // A new screen (and the playlist it loads) starts with the remembered modes.
        Playlist old = audio().getPlaylist();
        // The first screen is fully destroyed before the second starts, so the modes can come only
        // from what was stored.
        controller.pause().stop().destroy();
        Audio437679 next = runner.start(Audio437679.class).get();
        // The comparison is by reference: it waits for the new screen's Playlist object, and the
        // modes are then checked on that object itself.
        runner.settle(() -> audio().getPlaylist() != old);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
        view(next, R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        Audio437679 screen = start();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is "Listening to " followed by the title now playing.
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Every asset descriptor counts as one data source, tagged here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Names the one source that every descriptor now maps to, so the tags below answer for any
        // asset track.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio437679 screen = start();
        // Opens the info for row 1, Tone E, which is an asset track and so gets the tags
        // registered above.
        pick(screen, 1, 6);
        // Waits specifically for an appcompat AlertDialog, not for any dialog.
        runner.settle(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text}) {
            shown.add(ScreenRunner.text(info.getWindow().getDecorView(), id));
        }
        assertEquals(Arrays.asList("Tone E", "Oscillator", "Tones", "2024", "One second of 660 Hz."), shown);
        // For an asset track the shoutcast heading stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void rotatingWhileAnAssetsInfoIsFetchedBeforeThePlaylistLoadsEndsTheLookup() {
        ActivityController<Audio437679> controller = runner.start(Audio437679.class);
        runner.settle(() -> playing("Tone A"));
        // The lookup is started, then the screen is recreated before it can finish. Once the new
        // screen has its three rows, the lookup has ended with the unable-to-get-track-info toast.
        pick(controller.get(), 1, 6);
        controller.recreate();
        // Android shows the saved progress dialog again at once; Robolectric leaves it to us.
        controller.get().showDialog(3);
        runner.settle(() -> ScreenRunner.rows(controller.get()).size() == 3);
        assertEquals(controller.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** MediaStore as the ringtone code uses it: audio rows with their type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Holds inserted rows in order; the id handed back for a row is its 1-based place in this
         * list.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Query answers null, and update and delete change nothing. The ringtone path is observed
         * only through insert and getType.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Reverses insert's numbering, so id 1 maps to rows.get(0). An id that was never
            // handed out throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
    }

    @Test
    public void setAsRingtoneReachesTheServiceAndChangesTheDefault() {
        // Grants the storage and settings permissions and mounts external storage before the menu
        // item is picked.
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the provider under MediaStore's authority, so inserts into MediaStore land in
        // media.rows.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Audio437679 screen = start();
        pick(screen, 1, 1);
        // Waits until any default ringtone is set, then checks that it is the first inserted row,
        // id 1.
        runner.settle(() -> RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_RINGTONE) != null);

        ContentValues row = media.rows.get(0);
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The second row's asset is copied into the public Ringtones folder as track2.wav. A
        // length above 1000 bytes shows that data was written into it.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track2.wav"), copy);
        assertTrue(copy.length() > 1000);
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(runner.app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void saveForOfflineDownloadsTheUrlRowThenPlaysItFromTheCache() throws Exception {
        // Track 3 is served as 30000 zero bytes, which is the size assertPlaysFromCache later
        // checks against.
        server = ScreenRunner.serveTrack3(new byte[30000]);
        Audio437679 screen = start();
        // The first row's menu has no group 11, so that group is offered only for some rows.
        assertFalse(menu(screen, 0, new ArrayList<MenuItem>()).contains(11));
        // ScreenRunner checks the row against the cache state and picks items through the callback
        // it is given.
        runner.assertRowFollowsTheCache(screen, 2, group -> pick(screen, 2, group));
        pick(screen, 2, 11);
        // After group 11 is picked, TRACK3 must play from the 30000 cached bytes.
        runner.assertPlaysFromCache(TRACK3, 30000);
        // Once the track is cached, row 2's menu offers group 19.
        assertTrue(menu(screen, 2, new ArrayList<MenuItem>()).contains(19));
    }

    @Test
    public void startOverResetsTheKeptPosition() {
        Audio437679 screen = start();
        row(screen, 2).performClick();
        runner.settle(() -> playing("Track 3"));
        // Track 3 plays for 5 s of looper time, and then pause and a switch to Tone A keep its
        // position. The assert allows 5000 ms plus or minus 100.
        runner.idleFor(5000);
        view(screen, R.id.pause).performClick();
        row(screen, 0).performClick();
        runner.settle(() -> playing("Tone A"));
        CacheItem kept = AudioCacheService.getCache(AudioCacheService.SHARED_CACHE_FILE).getItem(TRACK3);
        assertEquals(5000, kept.position, 100);

        // kept was fetched before the pick, so reading 0 shows that group 18 reset that same
        // CacheItem object. The replay then starts before 1000 ms.
        pick(screen, 2, 18);
        assertEquals(0, kept.position);
        row(screen, 2).performClick();
        runner.settle(() -> playing("Track 3"));
        assertTrue(audio().getCurrentPosition() < 1000);
    }

    @Test
    public void refreshReExpandsAndStopsTheSpinner() {
        Audio437679 screen = start();
        Playlist before = audio().getPlaylist();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh runs, the item carries an action view, and it must be cleared once the
        // refresh is done.
        assertNotNull(refresh.getActionView());

        // The service gets the expanded playlist before the manager's save ends.
        runner.settle(() -> audio().getPlaylist() != before
                && Audio437679_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // Checked only after both the new playlist and the SAVED status have appeared. The list
        // again shows three rows.
        assertNull(refresh.getActionView());
        assertEquals(3, ScreenRunner.rows(screen).size());
    }
}
