/*
 * Drives AudioService directly under Robolectric, with no screen involved. setUp fakes every media
 * source as a one-second clip, records each local state broadcast in states, builds a playlist
 * from the Audio437679 resource arrays and gives it to a freshly created service. Tests feed start
 * commands through send, which idles the main looper so that prepare and playback callbacks run
 * before any assertion, and they read the current track back through track. They cover the
 * prepare-then-play broadcast sequence, how completion advances under repeat and shuffle, a play
 * that waits for a playlist manager to load, and resuming a downloaded file from the cache's
 * stored position.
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
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source (asset descriptors and the URL) prepares at once and lasts 1 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Each prepared source is also logged, so a test can check which source the player was
            // given last, as the cached-copy test does.
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // The default category is added so that a broadcast carrying it still matches this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Order matters here, because playPreparesThenPlays compares the whole list as one
                // string.
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        // The service is only created, never bound or started, so every command reaches it through
        // onStartCommand called by hand.
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio437679/playlist_1";
        expander.className = "id.pritafen.dianpieseshaoffline.Audio437679";
        playlist = expander.addTracks(context, R.array.Audio437679_track_files, R.array.Audio437679_track_titles,
                R.array.Audio437679_track_descriptions, R.array.Audio437679_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Flags are always 0 and the startId is always 1, and the stop call further down passes -1
        // as the index.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        // Idling runs the shadow player's prepare and the posted state broadcasts, so the caller
        // sees their effects when it asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Index of the service's current track within the playlist. */
    private int track() {
        return playlist.indexOfItem(service.getCurrentItem());
    }

    @Test
    public void playPreparesThenPlays() {
        send(service.getPlayAction(), 0);
        send(service.getPlayAction(), 2);

        // Two plays yield two prepare/play pairs, so playing track 2 prepares afresh even while
        // track 0 is playing.
        assertEquals("[Preparing, Playing, Preparing, Playing]", states.toString());
        assertEquals(2, track());
        assertEquals(1000, service.getDuration());
        // The notification opens the playlist's screen.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(playlist.className, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void completionFollowsRepeatAndShuffle() {
        // With ONE_TRACK, completing track 1 starts track 1 again.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 1);
        service.onCompletion(null);
        assertEquals(1, track());

        // ALL_TRACKS wraps around: completing index 2, the last of three tracks, goes back to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 2);
        service.onCompletion(null);
        assertEquals(0, track());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order 2, 0, 1 places track 1 after track 0, which is current, so the next completion
        // moves to index 1.
        playlist.sortOrder = new int[]{2, 0, 1};
        service.onCompletion(null);
        assertEquals(1, track());

        // Track 1 ends the shuffled order: with repeat off the player stops.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        service.onCompletion(null);
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfUnheldPlaylistWaitsForItsManager() {
        // No playlist is held, so the service must fire the wrapped load intent; the next started
        // service is therefore the manager's load.
        Intent load = Audio437679_PlaylistManager.createLoadIntent(context, "Audio437679_playlist.json");
        service.setPlaylist(null);
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, 0)), 0, 1);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // Announcing the loaded playlist lets the waiting play go ahead at the requested index 1.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(1, track());
    }

    @Test
    public void fileTrackPlaysItsDownloadedCopyFromTheKeptPosition() throws Exception {
        AudioCacheMap cache = new AudioCacheMap(8, null);
        // Registering the cache under this name is what lets the service treat track 2 as
        // downloaded.
        AudioCacheService.putCache("audio_cache.dat", cache);
        String uri = playlist.getUri(2);
        cache.setPath(uri, cache.createPath(uri));
        cache.setDownloaded(uri, true);
        java.io.File copy = new java.io.File(cache.getFilePath(uri));
        copy.getParentFile().mkdirs();
        // An empty file is enough, because the shadow player takes its duration from the info
        // provider and not from the file.
        copy.createNewFile();
        cache.setPosition(uri, 400);

        send(service.getPlayAction(), 2);
        assertEquals(400, service.getCurrentPosition());
        // The last source given to the player must be the local copy's path rather than the
        // track's URI.
        assertEquals(DataSource.toDataSource(copy.getAbsolutePath()), sources.get(sources.size() - 1));
        assertTrue(!service.isStreaming());

        // The seek is idled before the stop, so the stop writes 700 back to the cache instead of
        // 400.
        service.seekTo(700);
        shadowOf(Looper.getMainLooper()).idle();
        send(service.getStopAction(), -1);
        assertEquals(700, cache.getItem(uri).position);
        // Unregistering the cache keeps this downloaded copy out of later tests.
        AudioCacheService.putCache("audio_cache.dat", null);
    }
}
