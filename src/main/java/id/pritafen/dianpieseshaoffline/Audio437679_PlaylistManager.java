package id.pritafen.dianpieseshaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager (service) for the Audio437679 audio player. This service is for
 * performing file access operations on playlist files.
 * <p/>
 * The operations supported are:
 * <ol>
 * <li/>Loading playlists from a file.
 * <li/>Expanding playlists.
 * <li/>Saving playlists to a file.
 * </ol>
 * <p/>
 * The status of these operations can be monitored by checking the PlaylistManager's last saved status.
 */
public class Audio437679_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file in which readStatus and persistStatus keep the status.
     */
    private static final String DEFAULT_PREFERENCES_ID = "id.pritafen.dianpieseshaoffline." +
            "Audio437679.PlaylistManager";

    public static String getPackagePrefix() {
        return "id.pritafen.dianpieseshaoffline.Audio437679.PlaylistManager.";
    }

    /**
     * Key for player status in shared preferences.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * For cancelling current process.
     */
    private volatile boolean cancelled;
    /**
     * For loading and saving playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * For expanding playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist currentPlaylist;

    /**
     * Actions are matched with equals in onHandleIntent and onStartCommand, so senders must use
     * these exact strings.
     */
    public static final String ACTION_LOAD =
            getPackagePrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
            getPackagePrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
            getPackagePrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
            getPackagePrefix() + "action.CANCEL";

    /**
     * Indicates a playlist has loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Indicates a playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Indicates a playlist has not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Indicates a playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries PARAM_STATUS. PARAM_FILENAME and PARAM_PLAYLIST_ID are added only when they are
     * known.
     */
    public static final String BROADCAST_ERROR =
            getPackagePrefix() + "broadcast.ERROR";

    public static final String PARAM_FILENAME =
            "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILENAME";
    public static final String PARAM_MAX_AGE_MILLISECS =
            "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PARAM_DESCRIPTIONS_RES_ID =
            "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_FILES_RES_ID =
            "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID =
            "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID =
            "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PARAM_STATUS =
            "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.STATUS";
    public static final String PARAM_PLAYLIST_ID =
            "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PARAM_SAVE_AFTER_EXPANDING =
            "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours

    public Audio437679_PlaylistManager() {
        // Name of the worker thread that runs onHandleIntent.
        super("Audio437679_PlaylistManager");
    }


    /**
     * Creates an intent for starting a playlist manager service that will load a playlist.
     *
     * @param context    Context from which to create service.
     * @param filename Name of the file holding the playlist.
     * @return Intent for starting the playlist manager service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio437679_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started through
        // this intent never yields STALE. Intents without this extra get DEFAULT_MAX_AGE_MILLISECS
        // instead.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            PlaylistStatus status;
            try {
                // Check the length of time between now and the last modification and decide
                // whether the stored copy is too old.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled or failed during open, this returns null; a failure
                // sets ERROR_LOADING. onHandleIntent then looks at loader.isCancelled() to choose
                // what to report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the stored copy. For example, with the 86400000 ms default, a file
                    // changed 25 hours ago is 90000000 ms old, which is more than the limit, so it
                    // counts as STALE.
                    long timeFromEditToNow = now - loader.modifiedTime;
                    // A negative age means the modification time is later than now. It is treated
                    // as stale too, so a file with a future timestamp is never loaded while a
                    // limit is set.
                    if (maxAgeMillis > 0 &&
                            (timeFromEditToNow < 0 || timeFromEditToNow > maxAgeMillis)) {

                        setStatus(PlaylistStatus.STALE);
                        // Returns null, so onHandleIntent broadcasts BROADCAST_PLAYLIST_NOT_LOADED
                        // carrying status STALE.
                        return playlist;
                    }
                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (final FileNotFoundException e) {
                // NOT_FOUND; was not found; nothing else we can do at this point
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Gets the last status of the playlist manager from persistent memory.
     *
     * @param contextWrapper Context used to read the shared preferences.
     * @return The playlist manager's status.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref =
                contextWrapper.getSharedPreferences(DEFAULT_PREFERENCES_ID, Context.MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains(PREF_KEY_STATUS)) {
            // valueOf throws if the stored text does not match a PlaylistStatus constant. Renaming
            // a constant makes previously stored values unreadable.
            status = PlaylistStatus.valueOf(sharedPref.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Set the playlist that all components will share.
     *
     * @param playlist The playlist to share.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Static, so the playlist is shared by every component in the process and outlives a
        // single service instance.
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case broadcastError leaves out the filename
        // extra.
        broadcastError(filename, null);
    }

    /**
     * Persists and sets with playlist's status.
     *
     * @param newStatus Current status of playlist manager.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREF_KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast status intent
        final Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Persists the playlist manager's status for later recovery.
     *
     * @param key      Name of preference.
     * @param newValue New value for preference.
     */
    private void persistStatus(final String key, final PlaylistStatus newValue) {
        final SharedPreferences sharedPref =
                getSharedPreferences(DEFAULT_PREFERENCES_ID, Context.MODE_PRIVATE);

        if (null != sharedPref) {
            final SharedPreferences.Editor prefsEditor = sharedPref.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(key, newValue.name());
                // commit writes synchronously, so readStatus called from other components sees the
                // new status as soon as setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Broadcast error intent
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast reports the current status field, so every caller sets the status
        // before calling this.
        errorIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean isExpanding = false;

        final PlaylistStatus status = Audio437679_PlaylistManager.readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        boolean isLoading = false;

        final PlaylistStatus status = Audio437679_PlaylistManager.readStatus(contextWrapper);
        // EXPANDING counts as loading as well as busy.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    static boolean isBusy(final ContextWrapper contextWrapper) {
        boolean isBusy = false;

        final PlaylistStatus status = Audio437679_PlaylistManager.readStatus(contextWrapper);
        // LOADING does not count as busy here. Only SAVING and EXPANDING do.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isBusy = true;
        }
        return isBusy;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a handler that can be used to manage broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading unless we're saving the playlist.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())
                ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(PARAM_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // still reported as CANCELLED_LOADING if a cancel arrived meanwhile.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {

                        // Broadcast status intent
                        final Intent statusIntent = new Intent();
                        if (playlist != null) {
                            statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is static, so it is set before the broadcast. That
                            // way receivers calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            statusIntent.putExtra(PARAM_FILENAME, filename);
                            statusIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                    }
                    else {

                        // Broadcast status intent
                        final Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status loadPlaylist left behind, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        statusIntent.putExtra(PARAM_STATUS, status.name());
                        statusIntent.putExtra(PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;

                // Check if there is a current playlist
                final Playlist playlist = Audio437679_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {
                    final String playlistId = playlist.id;

                    // Each of these defaults to 0, which is not a valid resource id.
                    // getStringArray then throws Resources.NotFoundException, so all four ids must
                    // be supplied.
                    final int resIdForFilesArray = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int resIdForTitlesArray = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int resIdForDescriptionsArray = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int resIdForTrackTypesArray = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = intent.getStringExtra(PARAM_FILENAME);
                    // A missing filename (null) passes this check. savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(expandedFilename)) &&
                                    intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                    // When cancelled, no expander is built and expandedPlaylist stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        Resources resources = this.getResources();

                        if (resources != null) {

                            // Create the expander and populate it from array resources
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {

                                // Get the resource listing the tracks' filenames to be created
                                final String[] trackFilenamesArray =
                                        resources.getStringArray(resIdForFilesArray);

                                // Get an array of names of tracks in the playlist
                                final String[] trackTitlesArray =
                                        resources.getStringArray(resIdForTitlesArray);

                                // Get an array of descriptions of tracks in the playlist
                                final String[] trackDescriptionsArray =
                                        resources.getStringArray(resIdForDescriptionsArray);

                                // Get an array of types of tracks in the playlist
                                final String[] trackTypesArray =
                                        resources.getStringArray(resIdForTrackTypesArray);

                                // Copy the current playlist's properties to the expander
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.artwork = playlist.artwork;
                                playlistExpander.className = playlist.className;

                                // Create the tracks AND load the expanded playlist
                                expandedPlaylist =
                                        playlistExpander.addTracks(trackFilenamesArray,
                                                trackTitlesArray,
                                                trackDescriptionsArray,
                                                trackTypesArray)
                                                .build();
                            }
                        }
                    }

                    if (expander != null && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know about the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast status intent
                        final Intent statusIntent = new Intent();
                        if (expandedPlaylist != null) {
                            statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers get the expanded playlist from
                            // getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            statusIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(statusIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast. The status then moves on
                            // to SAVING and ends as SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }

            else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio437679_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(PARAM_FILENAME));

            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because onHandleIntent runs queued
            // intents one at a time on the worker thread. A CANCEL that waited in that queue would
            // only run after the job it was meant to stop. The flags are volatile because the
            // worker thread reads them.
            if (ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag, so it stays set for the rest of this service instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service. Requests still waiting in the queue are not handled, but the
                // running job only stops by checking the cancel flags.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
