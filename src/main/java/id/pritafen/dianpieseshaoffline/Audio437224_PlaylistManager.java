/*
 * An IntentService that loads, expands and saves one playlist on its single worker thread,
 * recording each phase as a PlaylistStatus in private shared preferences and reporting outcomes as
 * local broadcasts. onHandleIntent dispatches on the action: LOAD reads a file through
 * PlaylistLoader and makes it the static current playlist, EXPAND rebuilds that current playlist
 * from four string-array resources through PlaylistExpander and can then save it, and SAVE writes
 * the current playlist to a file. EXPAND and SAVE therefore need a prior LOAD or
 * setCurrentPlaylist call. Cancellation arrives through onStartCommand on the main thread, which
 * flips shared volatile state that the worker checks between steps.
 */
package id.pritafen.dianpieseshaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import id.pritafen.dianpieseshaoffline.Playlist.PlaylistExpander;
import id.pritafen.dianpieseshaoffline.Playlist.PlaylistLoader;
import id.pritafen.dianpieseshaoffline.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio437224_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all begin with the string returned by getActionPrefix; the extra
     * keys use a different prefix.
     */
    private static final String ACTION_LOAD = "id.pritafen.dianpieseshaoffline.Audio437224.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "id.pritafen.dianpieseshaoffline.Audio437224.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "id.pritafen.dianpieseshaoffline.Audio437224.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "id.pritafen.dianpieseshaoffline.Audio437224.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "id.pritafen.dianpieseshaoffline.Audio437224.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "id.pritafen.dianpieseshaoffline.Audio437224.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "id.pritafen.dianpieseshaoffline.Audio437224.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "id.pritafen.dianpieseshaoffline.Audio437224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "id.pritafen.dianpieseshaoffline.Audio437224.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.dianpieseshaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours, used only when a LOAD intent carries no max-age extra;
     * createLoadIntent always sends 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;
    private static final int DEFAULT_FILES_RES_ID = 0;
    private static final int DEFAULT_TITLES_RES_ID = 0;
    private static final int DEFAULT_DESCRIPTIONS_RES_ID = 0;
    private static final int DEFAULT_TRACK_TYPES_RES_ID = 0;
    private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

    private static final String PREFS_NAME = "id.pritafen.dianpieseshaoffline.Audio437224.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance within the process; LOAD and EXPAND replace it,
     * while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These four fields are volatile because onStartCommand and onDestroy touch them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;//cancel loading and/or expanding

    public Audio437224_PlaylistManager() {
        super("Audio437224_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio437224_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; stored values are always written with name()
     * by storeStatus, so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper service) {
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = service.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Receivers can match the action and broadcast strings against this prefix.
     */
    @SuppressWarnings("WeakerAccess")
    public static String getActionPrefix() {
        return "id.pritafen.dianpieseshaoffline.Audio437224.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the read was cancelled, failed, stale, missing or unreadable. A cancelled
     * read sets no status here, so status stays LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before open, so the age is measured against when the
                // request began rather than after the read.
                long loadStart = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the 24-hour default and a file modified two hours earlier, age
                    // is 7,200,000 ms, inside the range, so the file is loaded; a modified time in
                    // the future gives a negative age and counts as STALE unless the age check is
                    // off.
                    long age = loadStart - loader.modifiedTime;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.load(this);
                        // FRESH is persisted and AudioService is told before onHandleIntent sends
                        // its LOADED broadcast.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is also the state that keeps onDestroy from marking the loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            // The field now refers to the save-mode loader, so a cancel arriving during the save
            // acts on this one.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here is the only way to skip the ERROR_SAVING path, which also covers
                // a null playlist and a null or empty filename.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is both kept in memory and persisted, so the static is-methods see
        // the same phase from other components.
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is readable
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes into the broadcast, so each caller sets the error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper service) {
        return readStatus(service) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper service) {
        PlaylistStatus status = readStatus(service);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this instance, so nothing may broadcast before
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone; otherwise a pending or running loader is marked
        // CANCELLED. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the extras are checked, so isLoading reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any cancel signal seen here, from the flag, the loader or the expander,
                    // turns the result into CANCELLED_LOADING even if a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever playlist the last LOAD or EXPAND left here; with
                // none, the request ends in ERROR_EXPANDING.
                Playlist current = getCurrentPlaylist();
                if (current != null) {
                    String playlistId = current.id;
                    boolean saveAfterExpanding = false;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, DEFAULT_FILES_RES_ID);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, DEFAULT_TITLES_RES_ID);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DEFAULT_DESCRIPTIONS_RES_ID);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, DEFAULT_TRACK_TYPES_RES_ID);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test, so a save request without a filename
                    // reaches savePlaylist and ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING);
                    }
                    // A cancel that came in before expansion starts ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // build the expanded playlist from the resource arrays
                            expander = new PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                // The four resource ids come from the intent; each array is read
                                // in full before the expander pairs them up in addTracks.
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] types = resources.getStringArray(trackTypesId);
                                expander.description = current.description;
                                expander.author = current.author;
                                expander.artwork = current.artwork;
                                expander.category = current.category;
                                expander.className = current.className;
                                // The expanded playlist keeps the current playlist's id, name,
                                // description, author, artwork, category and screen class.
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while addTracks or build
                    // runs; that outcome is reported as CANCELLED_EXPANDING rather than as an
                    // error.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            // Order matters: EXPANDED is persisted, AudioService receives the
                            // playlist, the current playlist is replaced and broadcast, and only
                            // then may the save run, moving the status on to SAVING and then SAVED
                            // or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand, so no playlist id can
                    // be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; with no current playlist, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = getCurrentPlaylist();
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Cancellation is intercepted here because onHandleIntent takes intents one at a time on a
     * queue, so a CANCEL handled there would run only after the work it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by the LOAD and EXPAND paths between steps, while the loader
                // and expander states let work already under way notice the cancel.
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which repeats the loader and expander
                // cancellation.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent accepts it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
