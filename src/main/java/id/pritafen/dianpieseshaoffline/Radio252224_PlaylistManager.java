package id.pritafen.dianpieseshaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves one shared playlist. Each outcome is reported twice:
 * as a status persisted in shared preferences and as a local broadcast. Requests run one at a time
 * on the worker thread. Cancel requests are acted on in onStartCommand so they can reach a load or
 * expand that is already running.
 */
public class Radio252224_PlaylistManager extends IntentService {

    //*********************************************************************
    //                              ACTIONS
    //*********************************************************************
    public static final String PREFIX = "id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager.";

    /**
     * Load the playlist file named by {@link #EXTRA_FILENAME}. If {@link #EXTRA_MAX_AGE_MILLISECS} is greater
     * than zero, a playlist file older than that is not loaded.
     * @see Playlist.PlaylistLoader
     * @see #setLoadedPlaylist(Playlist)
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * Save the currently loaded playlist to the file named by {@link #EXTRA_FILENAME}.
     * @see Playlist.PlaylistLoader
     * @see #setLoadedPlaylist(Playlist)
     */
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Expand the currently loaded playlist with the string array resources given in the extras, and
     * optionally save it afterwards. Note: Assumes the playlist was loaded before expanding; see {@link #ACTION_LOAD}.
     * @see Playlist.PlaylistExpander
     * @see #setLoadedPlaylist(Playlist)
     */
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Cancel a load or expand started using {@link #ACTION_LOAD} or {@link #ACTION_EXPAND}.
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    //*********************************************************************
    //                              EXTRAS
    //*********************************************************************

    // Extras are keyed without the "Radio252224." part of the prefix.
    private static final String EXTRA_PREFIX = "id.pritafen.dianpieseshaoffline.PlaylistManager.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    //*********************************************************************
    //                              BROADCASTS
    //*********************************************************************

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Static so the playlist outlives each service instance. IntentService stops once its queue is
     * empty, and later LOAD, EXPAND and SAVE requests and getLoadedPlaylist read the playlist from
     * here.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager = null;
    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, this stays true for the life of this instance. Any LOAD or EXPAND still queued on
     * the instance then reports as cancelled; SAVE does not check it.
     */
    private volatile boolean cancelled;

    /**
     * Static helper method that will create and initialize an {@link Intent} that can be used
     * to dispatch the LOAD command to load a playlist file, without a check of its age.
     * @param context The {@link Context} used to create the intent.
     * @param filename The name the playlist file that will now be loaded.
     * @return A valid, properly initialized {@link Intent} that can be used to dispatch the LOAD command.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio252224_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist. Leaving the extra out would instead apply
        // the one-day default read in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Create a new instance of this IntentService.
     */
    public Radio252224_PlaylistManager() {
        super(Radio252224_PlaylistManager.class.getSimpleName());
    }

    /**
     * Load a playlist into memory, given a filename.
     * @param filename The filename of the playlist to load.
     * @param maxAgeMilliseconds The maximum age in milliseconds the playlist file can be before its contents are ignored;
     *                           zero or less disables the check.
     * @return A reference to a {@link Playlist} object if the load was successful, otherwise null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        final Context context = this;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the load began.
                // Example: now 1,000,000, modifiedTime 400,000, max age 500,000 gives an age of
                // 600,000, so the result is STALE and nothing is read.
                long loadStart = System.currentTimeMillis();
                loader.open(context, filename);
                // If the loader was cancelled or failed, null is returned. A failure sets
                // ERROR_LOADING, and the NOT_LOADED broadcast carries that.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = loadStart - loader.modifiedTime;
                    // When the check is on, a negative age (a modification time in the future)
                    // also counts as stale.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.load(context);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation and stores it in loadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }catch(FileNotFoundException fex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the persisted {@link PlaylistStatus} value for the most recent operation (LOAD, EXPAND, SAVE, etc),
     * as stored in {@link SharedPreferences}.
     * @param contextWrapper A {@link ContextWrapper} used to obtain access to the shared preferences.
     * @return The {@link PlaylistStatus} for the most recent operation or {@link PlaylistStatus#UNKNOWN} if
     * no status was persisted. This method will never return null.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name and the "STATUS" key must match the ones persistStatus writes.
        final String preferencesName = "id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager";
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            String statusKey = "STATUS";
            if(sharedPreferences.contains(statusKey)) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a current constant.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Set a reference to the loaded {@link Playlist} instance; access is possible via {@link #getLoadedPlaylist()}.
     * @param playlist The {@link Playlist} instance to store, or null to clear it.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails with ERROR_SAVING and an error broadcast
     * without touching any file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel during a save marks the saving loader,
            // while onDestroy leaves it alone as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            boolean error = false;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }catch(IOException ex) {
                ex.printStackTrace();
                error = true;
            }
            if(error) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change is also committed to shared preferences, so getStatus, isLoading and
     * isBusy work without a live service instance.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        String statusKey = "STATUS";
        persistStatus(statusKey, status);
    }

    private void broadcastPlaylistSaved(final String filename){
        Intent intent = new Intent();
        intent.setAction(Radio252224_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(final String key, final PlaylistStatus value) {
        final String preferencesName = "id.pritafen.dianpieseshaoffline.Radio252224.PlaylistManager";
        final SharedPreferences sharedPreferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows setStatus.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio252224_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the current status, so setStatus must be called before each
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * This also returns true while expanding.
     */
    static boolean isLoading(final ContextWrapper contextWrapper){
        final PlaylistStatus status = getStatus(contextWrapper);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * This is true only for SAVING or EXPANDING, not for LOADING.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise only a loader that is working or running
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio252224_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio252224_PlaylistManager.EXTRA_FILENAME);
                // Without this extra, a one-day maximum age applies.
                final long maxAgeMilliseconds = intent.getLongExtra(Radio252224_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after loadPlaylist returns. A cancelled load
                    // therefore reports CANCELLED_LOADING even if a playlist was read, and that
                    // playlist is not stored in loadedPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio252224_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is stored before the broadcast goes out, so receivers calling
                            // getLoadedPlaylist see the new playlist.
                            Radio252224_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(Radio252224_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Radio252224_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist here means STALE, NOT_FOUND, ERROR_LOADING or a loader
                        // failure; EXTRA_STATUS tells receivers which one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio252224_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Radio252224_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Radio252224_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Radio252224_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever the last LOAD or EXPAND stored. If nothing is stored,
                // it fails with ERROR_EXPANDING and the broadcast carries neither filename nor id.
                final Playlist playlist = Radio252224_PlaylistManager.loadedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    // Every resource id defaults to 0, which names no resource. getStringArray
                    // then throws Resources.NotFoundException, so all four extras are required.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(Radio252224_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(Radio252224_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(Radio252224_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Radio252224_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(Radio252224_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files, titles, descriptions, trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the loaded playlist's folder, tracks,
                                // sort order and flags before the arrays are passed to addTracks.
                                expander.folder = playlist.folder;
                                expander.tracks = playlist.tracks;
                                expander.sortOrder = playlist.sortOrder;
                                expander.flags = playlist.flags;
                                expander.className = playlist.className;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist;
                        // loadedPlaylist is replaced with expandedPlaylist below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio252224_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio252224_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Radio252224_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Radio252224_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Radio252224_PlaylistManager.EXTRA_FILENAME);
                final Playlist playlist = Radio252224_PlaylistManager.loadedPlaylist;
                // SAVE writes the static loadedPlaylist, so it needs an earlier LOAD or EXPAND in
                // this process; with none it fails with ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (Radio252224_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent would reach it only
            // after the running request ends. super still queues the intent, and onHandleIntent
            // does nothing with it.
            if(Radio252224_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
