/*
 * Runs the four playlist managers through their EXPAND, LOAD and CANCEL actions and checks the
 * local broadcasts they send; each manager is an IntentService addressed by action strings built
 * from P and a screen name. listen registers one receiver for every broadcast suffix of every
 * manager, so received collects broadcasts in order across all calls within a test. run creates
 * one manager instance and feeds it intents, and last reduces the final broadcast to its suffix
 * and its status extra. Tests seed a manager's static playlist with the trackless playlist from
 * rawPlaylist; EXPAND fills it from the resource arrays and saves it to the JSON file that LOAD
 * later reads.
 */
package id.pritafen.dianpieseshaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * This prefix is shared by every action, broadcast and extra name built below.
     */
    private static final String P = "id.pritafen.dianpieseshaoffline.";
    /**
     * EXPAND writes this file under the app's files directory, and LOAD reads it back.
     */
    private static final String FILE = "Audio437679_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Twenty actions go into one filter, five suffixes for each of four managers, so every
        // manager's replies land in received.
        for (String name : new String[]{"Audio437679", "Audio437224", "Radio252223", "Radio252224"}) {
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + name + ".PlaylistManager.broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs intents through one instance of a manager and returns the local broadcasts sent so far. */
    private List<Intent> run(Class<? extends android.app.IntentService> type, Intent... intents) {
        // A new instance is built on every call, so anything that must last from one call to the
        // next has to be static on the manager class, such as its current playlist.
        android.app.IntentService service = Robolectric.buildIntentService(type).create().get();
        for (Intent intent : intents) {
            // CANCEL goes through onStartCommand, the path a real start takes. The other actions
            // call the protected onHandleIntent directly by reflection, so they finish on this
            // thread before run returns.
            if (intent.getAction().endsWith("CANCEL")) {
                service.onStartCommand(intent, 0, 1);
            } else {
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
        }
        // Idling flushes any broadcasts still pending on the main looper, so received is complete
        // once returned.
        shadowOf(Looper.getMainLooper()).idle();
        // The shared list is returned, so it still holds broadcasts from earlier run calls unless
        // the test has cleared it.
        return received;
    }

    private static Intent action(String name, String action) {
        return new Intent(P + name + ".PlaylistManager.action." + action);
    }

    private static Intent expand(String name) {
        // Every manager is expanded from the Audio437679 arrays. Unlike the actions, the extra
        // keys carry P without a manager name.
        return action(name, "EXPAND")
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio437679_track_files)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437679_track_titles)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437679_track_descriptions)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437679_track_types)
                .putExtra(P + "PlaylistManager.extra.FILENAME", FILE)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    private static Intent load() {
        return action("Audio437679", "LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", FILE);
    }

    private Playlist rawPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio437679/playlist_1";
        expander.className = "id.pritafen.dianpieseshaoffline.Audio437679";
        // No tracks are added, so this playlist holds only its id and class name until a manager
        // expands it.
        return expander.build();
    }

    private static String last(List<Intent> broadcasts) {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        // For example, a PLAYLIST_NOT_LOADED broadcast with status STALE gives
        // "PLAYLIST_NOT_LOADED STALE", and a missing status prints as null.
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                + " " + intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
    }

    @Test
    public void expandBuildsTracksFromResourcesAndSavesThem() {
        Audio437679_PlaylistManager.setCurrentPlaylist(rawPlaylist());
        List<Intent> broadcasts = run(Audio437679_PlaylistManager.class, expand("Audio437679"));

        // The expansion is broadcast first and the save last, because SAVE_AFTER_EXPANDING was
        // set.
        assertEquals(P + "Audio437679.PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED null", last(broadcasts));
        Playlist expanded = Audio437679_PlaylistManager.getCurrentPlaylist();
        // The arrays hold three tracks, and the test expects track 0 to be an asset and track 2 to
        // be downloadable.
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(2).isDownloadable());
        assertEquals("Audio437679", expanded.folder);
        assertEquals("id.pritafen.dianpieseshaoffline.Audio437679", expanded.className);
        assertTrue(new File(context.getFilesDir(), FILE).isFile());
    }

    @Test
    public void loadOfFreshFileBroadcastsLoaded() {
        Audio437679_PlaylistManager.setCurrentPlaylist(rawPlaylist());
        run(Audio437679_PlaylistManager.class, expand("Audio437679"));
        // With both the held playlist and the broadcasts cleared, the LOAD below must read the
        // saved file.
        Audio437679_PlaylistManager.setCurrentPlaylist(null);
        received.clear();

        assertEquals("PLAYLIST_LOADED null", last(run(Audio437679_PlaylistManager.class, load())));
        Playlist loaded = Audio437679_PlaylistManager.getCurrentPlaylist();
        assertEquals("http://localhost:8000/files/track3.mp3", loaded.getUri(2));
        assertEquals("Tone E", loaded.getItem(1).title);
    }

    @Test
    public void loadOfStaleOrMissingFileIsNotLoaded() {
        // Nothing has been written yet in this test, so LOAD reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last(run(Audio437679_PlaylistManager.class, load())));

        Audio437679_PlaylistManager.setCurrentPlaylist(rawPlaylist());
        run(Audio437679_PlaylistManager.class, expand("Audio437679"));
        // Backdating the saved file by two days (2 × 86,400,000 ms) makes the same LOAD report
        // STALE instead of loading it.
        assertTrue(new File(context.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", last(run(Audio437679_PlaylistManager.class, load())));
    }

    @Test
    public void cancelStopsLoad() {
        Audio437679_PlaylistManager.setCurrentPlaylist(rawPlaylist());
        run(Audio437679_PlaylistManager.class, expand("Audio437679"));
        received.clear();

        // A CANCEL delivered ahead of LOAD makes that load end with an ERROR broadcast whose
        // status is CANCELLED_LOADING.
        assertEquals("ERROR CANCELLED_LOADING",
                last(run(Audio437679_PlaylistManager.class, action("Audio437679", "CANCEL"), load())));
    }

    @Test
    public void otherManagersExpandAndLoad() {
        Audio437224_PlaylistManager.setCurrentPlaylist(rawPlaylist());
        Radio252223_PlaylistManager.setCurrentPlaylist(rawPlaylist());
        // Radio252224's manager is seeded through setLoadedPlaylist rather than
        // setCurrentPlaylist.
        Radio252224_PlaylistManager.setLoadedPlaylist(rawPlaylist());
        Object[][] managers = {
                {Audio437224_PlaylistManager.class, "Audio437224"},
                {Radio252223_PlaylistManager.class, "Radio252223"},
                {Radio252224_PlaylistManager.class, "Radio252224"}};
        for (Object[] manager : managers) {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.IntentService> type = (Class<? extends android.app.IntentService>) manager[0];
            String name = (String) manager[1];
            received.clear();
            // EXPAND and LOAD go to the same instance, so the first broadcast comes from the
            // expansion and the last from the load.
            List<Intent> broadcasts = run(type, expand(name),
                    action(name, "LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", FILE));
            // The manager name serves as the assertion message, so a failure shows which manager
            // broke.
            assertEquals(name, P + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
            assertEquals(name, "PLAYLIST_LOADED null", last(broadcasts));
        }
    }

    @Test
    public void expandHandsTheExpandedPlaylistToAudioService() throws Exception {
        // Every source prepares at once with a one-second duration, so the service can reach the
        // playing state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Audio437679_PlaylistManager.setCurrentPlaylist(rawPlaylist());
        Audio437224_PlaylistManager.setCurrentPlaylist(rawPlaylist());
        Radio252223_PlaylistManager.setCurrentPlaylist(rawPlaylist());
        Radio252224_PlaylistManager.setLoadedPlaylist(rawPlaylist());
        for (String name : new String[]{"Audio437679", "Audio437224", "Radio252223", "Radio252224"}) {
            // A PLAY of track 1 waits for the playlist; only its expanded form holds that track.
            service.setPlaylist(null);
            // The load intent always targets Audio437679's manager, yet the test expects the
            // waiting play to be met by whichever manager expands next.
            service.onStartCommand(new Intent(service.getPlayAction())
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio437679/playlist_1")
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1,
                            Audio437679_PlaylistManager.createLoadIntent(context, FILE), 0)), 0, 1);
            // The manager class is looked up by name, built from P, the screen name and the
            // _PlaylistManager suffix.
            run(Class.forName(P + name + "_PlaylistManager").asSubclass(android.app.IntentService.class), expand(name));
            Playlist held = service.getPlaylist();
            // A null playlist counts as size 0, so a failure shows as a size mismatch rather than
            // a NullPointerException.
            assertEquals(name, 3, held == null ? 0 : held.size());
            assertTrue(name, service.isPlaying());
        }
    }
}
