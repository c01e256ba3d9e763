/*
 * Commands reach the service through onStartCommand and through the static hand-over, and both run
 * on the main thread. Each command ends in play, pause, stop or startItem. These swap the single
 * MediaPlayer and report the change through setState. setState is the one place that records the
 * state on the service and the shared playlist, broadcasts it and updates the notification, so
 * every transition must go through it. MediaPlayer callbacks drive the rest: onPrepared starts at
 * the cached position, onCompletion advances or stops, and onError tears the player down.
 */
package id.pritafen.dianpieseshaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer: an asset from the playlist's folder under
 * assets/, anything else from its URL. Screens bind to it (START) to hand over their playlist
 * and read its state, and start it with the actions below. Every change is broadcast locally
 * (category DEFAULT). While a track plays, a foreground notification opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped means no player is held. Preparing lasts from prepareAsync until onPrepared. A
     * state's name() is what travels as EXTRA_STATE.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "id.pritafen.dianpieseshaoffline.";

    /**
     * These actions are handled by onStartCommand. START has no branch there and is only the
     * action screens bind with.
     */
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * PLAY intents carry TRACK_INDEX, PLAYER_TYPE, PLAYLIST_ID, PLAYLIST_MANAGER_PREFIX, TITLE and
     * PLAYLIST_LOAD_INTENT. The remaining extras go out on broadcasts.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * All of these are sent through broadcast(), which adds CATEGORY_DEFAULT, so a receiver's
     * filter must list that category.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The channel is created in onCreate only on API 26 and later.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * startForeground and notify share this id, so a paused update replaces the same notification
     * instead of adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the playlist managers' static hand-over. Main thread only.
     */
    private static AudioService instance;

    /**
     * Which kind of screen owns playback (sent as PLAYER_TYPE: 0 audio, 3 radio); it goes out with
     * every state change.
     */
    public int playerType;

    private Playlist playlist;
    /**
     * Used only while no playlist is held. setRepeatMode writes it and the playlist's mode, and
     * getRepeatMode prefers the playlist's.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * A fresh instance is made for every track. It is null whenever released.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer. Every read of position or duration
     * and every seek is guarded by it, so the player is never touched while null or still
     * preparing.
     */
    private boolean prepared;
    /** Whether the current track plays from its downloaded offline copy. */
    private boolean fromCache;
    /**
     * play reads and clears this even when it then finds no track and returns early.
     */
    private boolean forceRestart;
    /**
     * Kept after the player is released, so the resume check in play and keepPosition in
     * onCompletion still see the last track.
     */
    private AudioItem currentItem;
    /**
     * Never null, because setNowPlayingText turns null into "".
     */
    private String nowPlayingText = "";

    /** A PLAY for a playlist the service does not hold waits here for the manager to load it. */
    private String pendingPlaylistId;
    /**
     * -1 means nothing waits.
     */
    private int pendingIndex = -1;
    /**
     * Registered only while waiting, and only if PLAY named a manager prefix. stopWaiting
     * unregisters it.
     */
    private BroadcastReceiver managerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist manager loaded a playlist (called on its worker thread). If a PLAY waits for it,
     * it is installed and played.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * A playlist manager expanded a playlist (called on its worker thread). It plays, like a loaded
     * one, if a PLAY waits for it and it holds the wanted track.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The post moves the hand-over onto the main thread, so instance and the pending fields are
     * only touched there. A null playlist is dropped.
     */
    private static void handOver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If the service was destroyed before the post runs, the playlist is ignored.
                if (instance != null) {
                    instance.receivePlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // onDestroy clears this only if it still points here.
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent without PLAYER_TYPE keeps the current value.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Each bind gets a new binder that holds the service only weakly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch, and the service only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY whose id differs from the held playlist's (or while none is held) waits for
            // the manager to load it. Without an id, or with the same id, the held playlist plays
            // at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent);
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            // Only when the playlist reports a move does the new current track start from its
            // beginning. This skips play's resume check.
            if (playlist != null && playlist.moveToPrevious()) {
                startItem(playlist.getCurrentItem());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
                startItem(playlist.getCurrentItem());
            }
        }
        // Not sticky: once killed, the service is not recreated until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown order: the player is released, the manager receiver is unregistered, the
        // notification is removed, and then the static reference is cleared.
        releasePlayer();
        stopWaiting();
        stopForeground(true);
        // The guard keeps a newer instance from being cleared by an older one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Installs the playlist that PLAY, PREVIOUS and NEXT work on. What is playing goes on until
     * the next command.
     */
    public void setPlaylist(Playlist playlist) {
        // The stored repeatMode is not copied into the new playlist, so getRepeatMode now reports
        // the playlist's own mode.
        this.playlist = playlist;
    }

    /**
     * When set, the next PLAY starts its track from the beginning even if that track is already
     * playing or paused; otherwise such a PLAY only resumes it. PLAY clears it.
     */
    public void setForceRestart(boolean forceRestart) {
        this.forceRestart = forceRestart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * Whether a track is ready: playing or paused.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Whether the current track comes over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        // A downloadable track playing from its cached file does not count as streaming.
        return state != PlayerState.Stopped && currentItem != null && !currentItem.isAsset() && !fromCache;
    }

    /**
     * @return The position in ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, because releasePlayer clears both
        // together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return The duration in ms, or -1 when no track is prepared or it has none (a stream).
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // When the seek finishes, onSeekComplete broadcasts POSITION_CHANGED.
            player.seekTo(position);
        }
    }

    /**
     * @return The title of the current (or awaited) track, its uri if it has no title, or "".
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * @return The track being played, prepared or last played; null if none.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Plays the track at index of the playlist (its current track, or the first, if index is not
     * valid). If the player already has that track, it only resumes it, unless forceRestart is
     * set.
     */
    private void play(int index) {
        // An index out of range (for example -1 from a PLAY without TRACK_INDEX) falls back to the
        // current index, or to 0 if that too is invalid. With no playlist the index stays as is,
        // and the item is null.
        if (playlist != null && !playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // forceRestart applies to one PLAY only.
        boolean restart = forceRestart;
        forceRestart = false;
        // With no track, only an error is broadcast and the state stays as it was.
        if (item == null) {
            sendError(getString(R.string.audio_service_no_track));
            return;
        }
        // The index is set before the resume check, so the playlist marks this track current even
        // when nothing restarts.
        playlist.setCurrentIndex(index);
        // For the same track: while Preparing or Playing nothing happens, and while Paused it
        // resumes from where it stopped without being prepared again.
        if (!restart && state != PlayerState.Stopped && item.isSameAs(currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startItem(item);
    }

    private void pause() {
        // A pause during Preparing is ignored. On a real pause, the position is stored so a
        // downloadable track can resume there later.
        if (state == PlayerState.Playing) {
            player.pause();
            keepPosition(player.getCurrentPosition());
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Only a prepared player has a position worth storing.
        if (prepared) keepPosition(player.getCurrentPosition());
        releasePlayer();
        setState(PlayerState.Stopped);
        // stopSelf ends the started lifetime only. Bound screens keep the service alive until they
        // unbind.
        stopSelf();
    }

    /**
     * Prepares the item from its start; it plays once prepared.
     */
    private void startItem(AudioItem item) {
        // Releasing first clears prepared, so position and seek calls return -1 or do nothing
        // until the new track is prepared.
        releasePlayer();
        currentItem = item;
        // TRACK_CHANGED goes out before the Preparing state change, so screens learn the new item
        // first.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // An empty or missing title falls back to the uri.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.SHARED_CACHE_FILE);
        // fromCache is set only for a non-asset whose cache entry says downloaded and whose file
        // still exists. Otherwise the track is fetched from its URL.
        fromCache = !item.isAsset() && cache != null && cache.isDownloaded(item.uri) && new File(cache.getFilePath(item.uri)).exists();
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // With folder "songs" and uri "a.mp3" the path is "songs/a.mp3". With no folder,
                // or an empty one, the uri is used as is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // openFd throws an IOException if the asset is missing or stored compressed, and
                // that ends in the catch below.
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // Closing the descriptor once setDataSource returns is allowed by MediaPlayer.
                    descriptor.close();
                }
            }
            else {
                player.setDataSource(fromCache ? cache.getFilePath(item.uri) : item.uri);
            }
            // The state becomes Preparing before prepareAsync, so the notification goes foreground
            // while the track loads.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure here releases the player and stops, with the track's text in the
            // message.
            fail(getString(R.string.audio_service_unable_to_play, nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // This is set first, so screens reacting to the state broadcast can already read position
        // and duration.
        prepared = true;
        // A downloadable track resumes where its cache entry says it was left.
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.SHARED_CACHE_FILE);
        // For a downloadable track the cache entry's position is used: paused at 42000 ms, the
        // track resumes there. Other tracks start at 0.
        int position = cache != null && currentItem.isDownloadable() ? cache.getItem(currentItem.uri).position : 0;
        // This seek also triggers onSeekComplete, which broadcasts the restored position.
        if (position > 0) mediaPlayer.seekTo(position);
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * The next track by the repeat and shuffle modes plays; after the last one, with nothing to
     * repeat, the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The position is reset to 0, so a track that played to its end starts over next time.
        releasePlayer();
        keepPosition(0);
        // In AUTOMATIC mode the playlist's repeat and shuffle modes choose the next track. A false
        // result means the end of the playlist.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            startItem(playlist.getCurrentItem());
        }
        else {
            // prepared is already false here, so stop keeps no position and goes straight to
            // releasing and stopSelf.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        fail(getString(R.string.audio_service_unable_to_play, nowPlayingText));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // The position is read after the seek completes, so it is where playback really is.
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
        broadcast(intent);
    }

    private void fail(String message) {
        // Unlike stop, fail keeps no position and does not stop the service.
        releasePlayer();
        setState(PlayerState.Stopped);
        sendError(message);
    }

    /**
     * Keeps where a downloadable track stands in its offline cache entry.
     */
    private void keepPosition(int position) {
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.SHARED_CACHE_FILE);
        // Assets and plain streams have no cache entry to update.
        if (cache != null && currentItem != null && currentItem.isDownloadable()) {
            cache.setPosition(currentItem.uri, position);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // A released MediaPlayer cannot be reused, so the field is cleared and startItem makes
            // a new one.
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Fires the playlist manager's load intent and remembers the track; receivePlaylist plays it
     * when the manager hands the playlist over. The manager's NOT_LOADED or ERROR broadcast ends
     * the wait.
     */
    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        // A new wait replaces any earlier one, including its receiver.
        stopWaiting();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The PLAY's title is shown while the playlist loads, or "" if none was sent.
        setNowPlayingText(title != null ? title : "");

        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix, only a failed load intent ends the wait early.
        if (managerPrefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopWaiting();
                    sendError(getString(R.string.audio_service_playlist_not_loaded));
                }
            };
            IntentFilter filter = new IntentFilter();
            // The manager's action names are its prefix followed by these suffixes.
            filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            // A missing load intent is treated like a cancelled one, so both end the wait with the
            // same error.
            if (loadIntent == null) {
                throw new PendingIntent.CanceledException("no load intent");
            }
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaiting();
            sendError(getString(R.string.audio_service_playlist_not_loaded));
        }
    }

    private void receivePlaylist(Playlist loaded) {
        // A playlist with another id, or without the awaited index, is ignored and the wait goes
        // on. Waiting for index 5, an expansion with 3 tracks is skipped, and a later one with 6
        // tracks plays.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)
                && loaded.isValidIndex(pendingIndex)) {
            // The index is copied first because stopWaiting resets pendingIndex to -1.
            int index = pendingIndex;
            stopWaiting();
            // This replaces whatever playlist was held. play then sets its current index.
            playlist = loaded;
            play(index);
        }
    }

    private void stopWaiting() {
        pendingPlaylistId = null;
        pendingIndex = -1;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Screens share this playlist instance; their rows show its current track's state.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // playerType goes with every state change, so each screen can tell whether playback
        // belongs to its kind.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // The notification follows every state change.
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every local broadcast of this service carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Foreground while preparing or playing; the notification stays (not foreground) while
     * paused and goes when stopped.
     */
    private void updateNotification() {
        if (state == PlayerState.Stopped) {
            // Passing true also removes the notification.
            stopForeground(true);
            return;
        }
        Notification notification = buildNotification();
        if (state == PlayerState.Paused) {
            // The service leaves the foreground but keeps the notification. notify then refreshes
            // it with the pause icon.
            stopForeground(false);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, notification);
        }
        else {
            // Calling this again with the same id replaces the shown notification.
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != PlayerState.Paused)
                .setOnlyAlertOnce(true);
        // The playlist name is shown as text only when one is held and named.
        if (playlist != null && playlist.name != null) {
            builder.setContentText(playlist.name);
        }
        if (playlist != null && playlist.className != null) {
            // This opens the activity named by the playlist's className, marked with the
            // "fromNotification" extra.
            Intent open = new Intent().setClassName(this, playlist.className);
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and UPDATE_CURRENT, each build updates the one PendingIntent
            // instead of making new ones. IMMUTABLE is added from API 23.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }
}
