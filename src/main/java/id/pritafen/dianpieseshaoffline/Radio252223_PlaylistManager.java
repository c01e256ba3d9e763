/*
 * Loads a playlist file, expands a playlist from string-array resources into full tracks, and
 * saves it, handling one queued intent at a time on the IntentService worker thread. Each step
 * calls setStatus, which keeps the status in a field and commits it to shared preferences under
 * "STATUS", so the static helpers can check progress from any context. The static currentPlaylist
 * links the steps: a load stores it, an expand reads and replaces it, and a save writes it out.
 * Results go out as local broadcasts, while cancel intents are acted on in onStartCommand on the
 * main thread, before the queued work checks the flags they set.
 */
package id.pritafen.dianpieseshaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import id.pritafen.dianpieseshaoffline.Playlist.PlaylistExpander;
import id.pritafen.dianpieseshaoffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio252223_PlaylistManager extends IntentService {
    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them and mark them cancelled on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set to true by a cancel intent; nothing in this class sets it back, so for the rest of this
     * service instance later loads report CANCELLED_LOADING and expands stop early.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError copies its name into every error
     * broadcast so receivers learn which stage failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Every action and broadcast name below is built on this prefix, which getActionPrefix exposes
     * to callers.
     */
    private static String ACTION_PREFIX
    = "id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager.";
    private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static String ACTION_EXPAND = ACTION_PREFIX
    + "action.EXPAND";
    private static String ACTION_CANCEL = ACTION_PREFIX
    + "action.CANCEL";
    private static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
    + "broadcast.PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
    + "broadcast.PLAYLIST_NOT_LOADED";
    private static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
    + "broadcast.PLAYLIST_SAVED";
    private static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
    + "broadcast.PLAYLIST_EXPANDED";
    private static String BROADCAST_ERROR = ACTION_PREFIX
    + "broadcast.ERROR";
    /**
     * Name of the preferences file that holds the persisted status read by readStatus.
     */
    static String PREFERENCE_FILENAME = "id.pritafen.dianpieseshaoffline.Radio252223.PlaylistManager";
    static String EXTRA_MAX_AGE_MILLISECS
    = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static String EXTRA_FILENAME
    = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILENAME";
    static String EXTRA_STATUS
    = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.STATUS";
    static String EXTRA_FILES_RES_ID
    = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILES_RES_ID";
    static String EXTRA_TITLES_RES_ID
    = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.TITLES_RES_ID";
    static String EXTRA_TRACK_TYPES_RES_ID
    = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static String EXTRA_DESCRIPTIONS_RES_ID
    = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static String EXTRA_PLAYLIST_ID
    = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.PLAYLIST_ID";
    static String EXTRA_SAVE_AFTER_EXPANDING
    = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Shared by all instances in the process: a successful load sets it, an expand reads and
     * replaces it, and a save writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    public Radio252223_PlaylistManager() {
        super("Radio252223_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
     * age; without this extra onHandleIntent would use a one day limit.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent msgIntent = new Intent(ACTION_LOAD, null, context,
        Radio252223_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return msgIntent;
    }

    /**
     * Returns null on failure, cancellation, a missing file or a stale file, leaving the reason in
     * status. Example: with maxAgeMillisecs 86,400,000 and a file modified two days before the
     * request, ageMillisecs is 172,800,000, which exceeds the limit, so the status becomes STALE
     * and nothing is loaded.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist result = null;

        // Stored in the field before opening so a cancel or onDestroy arriving meanwhile can mark
        // this loader as cancelled.
        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open so the age is measured from the start of the request.
                final long timestamp = System.currentTimeMillis();

                loader.open(this, playlistFilename);

                // A cancelled open returns null without changing the status; onHandleIntent then
                // reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // A negative age, meaning a modification time later than the request, also counts
                // as stale whenever a limit is set.
                final long ageMillisecs = timestamp - loader.modifiedTime;

                if ((maxAgeMillisecs > 0)
                    && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);

                    return result;
                } else {
                    result = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the new playlist before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component; with no
     * stored key it returns UNKNOWN. Stored values come from saveStatus as enum names, which
     * valueOf turns back into constants.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            contextWrapper.getSharedPreferences(
                Radio252223_PlaylistManager.PREFERENCE_FILENAME, Context.MODE_PRIVATE);

        if ((settings != null) && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code set the playlist that later EXPAND or SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise a loader wraps the playlist and writes it, ending in SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null)
            || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the status is persisted before the calling step continues
     * and readStatus will see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Sends the saved broadcast through the local manager, so only receivers in this app get it.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the status under the given key in the shared preferences.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = this.getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must check
     * for them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these checks looks at the persisted status, so it reflects whatever step last called
     * setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method uses it, and onCreate runs before any intent
        // is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone during SAVING so a save in progress is not interrupted; otherwise
        // a pending or running loader is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A pending or running expander is cancelled so it stops when the service goes away.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Each load resets the status to LOADING first, so the static checks report work in
            // progress.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the limit is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

                // An absent or empty filename fails before any loader is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                final Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over any result, so even a loaded playlist is dropped; the
                // expander check covers an expander left cancelled by an earlier intent in this
                // instance.
                if (cancelled ||
                    ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The status extra carries the reason loadPlaylist recorded, such as STALE or
                    // NOT_FOUND.
                    if (result == null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        if (result != null) {
                            final Intent resultIntent = new Intent();

                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = result;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                result.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist already stored by a load or by setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist raw = currentPlaylist;

                if (raw == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                Playlist expanded = null;
                String playlistId = raw.id;
                // Callers must supply all four array ids; a missing extra gives 0, which is not a
                // valid resource id for getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and the filename is not empty; a null filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                (("".equals(filename) == false) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false));

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the whole expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, raw.id);
                    return;
                } else if (raw != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        // Kept in the field so a cancel can reach it; the raw playlist's metadata
                        // is copied over so the expanded playlist keeps its name, author,
                        // description, artwork and class name, while its tracks come from the four
                        // arrays.
                        expander = new PlaylistExpander(raw.id, raw.name);

                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            expander.name = raw.name;
                            expander.author = raw.author;
                            expander.description = raw.description;
                            expander.artwork = raw.artwork;
                            expander.className = raw.className;

                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander wins over any built result.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notifies AudioService, replaces currentPlaylist, broadcasts, then saves if
                    // asked; a failed save then replaces EXPANDED with ERROR_SAVING.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        final Intent resultIntent = new Intent();

                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or an error status, so this line only marks the
                // start.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches work in progress
        // instead of waiting in the queue; the intent is still passed to super and later reaches
        // onHandleIntent, which ignores it.
        if ((intent != null)
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop once the cancel is flagged, which leads to onDestroy.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
