/*
 * Keeps the app's audio download cache as a service. It holds an AudioCacheMap for the current
 * cache file and a static registry of maps keyed by file name that other components read. Clients
 * call the AudioCacheManager methods through the binder or send start intents. The actual work
 * goes to the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services,
 * whose local broadcasts come back through four inner receivers registered in onCreate. Those
 * receivers update entry states, release the foreground count raised per download, and
 * re-broadcast AudioCache events to the app. A change time and a save time decide whether the map
 * needs saving, and loadingFilename and savingFilename stop a second start for a name whose load
 * or save is already running.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Reports the result of a file delete made by a map: success is re-broadcast as DELETED, and
     * failure as an ERROR whose message includes the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = (fromUri, toPath, result) -> {
        if (result) {
            sendDeleted(fromUri, toPath);
        } else {
            sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * The working map for currentFilename. Field order matters here: deleteListener is declared
     * above, so it is already set when this runs. cacheStatusListener is declared below, so it is
     * attached in onCreate instead.
     */
    private AudioCacheMap audioCacheMap = new AudioCacheMap(getCacheSize(), deleteListener);
    /**
     * Downloads holding the foreground notification. Each download() call raises it, and so does a
     * DOWNLOADING broadcast for a URI not yet pending. finishOneDownload lowers it and leaves
     * foreground at zero.
     */
    private int foregroundCount;
    /**
     * Name of the file whose map is audioCacheMap. It is empty until setCurrentFile first runs,
     * and setCurrentFile treats that first switch differently so that early entries are kept.
     */
    private String currentFilename = "";
    /**
     * Name given to the last started load; startLoader ignores a repeat of it. The loader receiver
     * resets it to empty when that load ends, and onCreate and onDestroy reset it as well.
     */
    private String loadingFilename;
    /**
     * Name given to the last started save. startSaver drops a request for the same name while it
     * is set, and each saver reply for that name resets it to empty.
     */
    private String savingFilename;
    /**
     * A name held here is loaded once the running save replies with SAVED, CANCELLED or ERROR, and
     * is then cleared. startLoader also clears it when it starts that name directly.
     */
    private String pendingLoadFilename = "";
    /**
     * isChanged compares these two times. For example, a change at 5000 ms followed by a confirmed
     * save at 4000 ms still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Static registry, so getCache in other components can see maps registered by this service.
     * putCache creates it lazily. It is a ConcurrentHashMap, so it accepts lookups and updates
     * from different threads.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download is counted in foregroundCount. The set is null rather than empty when
     * none remain, and the receivers use it to release each count exactly once.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional extra listener that is told of every status change after the STATUS_CHANGE
     * broadcast; null means none.
     */
    private StatusListener externalStatusListener;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Attached to each map made current. Every state change an entry reports marks the cache
     * changed, is broadcast as STATUS_CHANGE, and is forwarded to the external listener.
     */
    private StatusListener cacheStatusListener = (uri, status) -> {
        markChanged();
        sendStatusChange(status, uri);
        if (externalStatusListener != null) {
            externalStatusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Each call must be matched by one finishOneDownload. All downloads share one notification id,
     * so later calls only replace the foreground notification.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        lastSavedTime = System.currentTimeMillis();
    }

    /**
     * Passes a download that finished under another cache file's tag to AudioCacheUpdater, which
     * records it in that file. All three strings must be non-empty, otherwise nothing is sent. The
     * broadcast's extras are copied first, so values such as AUTOPLAY and its PendingIntent travel
     * with the request. The filename, key and path are put afterwards, so they replace any copied
     * extras of the same name.
     */
    private void saveDownloadedToUpdater(final String savedFilename, final String uri, final String path, final Intent intent) {
        if (savedFilename != null && !savedFilename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
            Intent saveIntent = new Intent("id.pritafen.dianpieseshaoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if (intent != null) {
                saveIntent.putExtras(intent.getExtras());
            }

            saveIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUDIO_CACHE_FILENAME", savedFilename);
            saveIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.KEY", uri);
            saveIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.PATH", path);
            // ContextCompat uses startForegroundService on Android O and later and startService
            // before that; on O and later the started service has to call startForeground soon
            // after.
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * Registers cache under filename, or removes the entry when cache is null, since a
     * ConcurrentHashMap cannot hold null values. A null or empty name does nothing.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }

            if (audioCacheMaps != null) {
                if (cache != null) {
                    audioCacheMaps.put(filename, cache);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * The cache file every screen makes current when it binds; its registered map is where the
     * track list, the player and SetRingtoneService look tracks up.
     */
    public static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /**
     * Returns null for a null or empty name, before the first putCache, and for names with no
     * registered map.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            cache = audioCacheMaps.get(filename);
        }

        return cache;
    }

    /**
     * Stores a flag in this service's private preferences under "notfound_" plus the name, which
     * makes mergeCache skip that file from then on. apply writes to disk in the background. A null
     * or empty name is ignored.
     */
    private static void setNotFound(final Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final String notFoundName = "notfound_" + filename;
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(notFoundName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by setNotFound. It returns false for a null or empty name and for a
     * name that was never flagged.
     */
    private static boolean isNotFound(final Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            final String notFoundName = "notfound_" + filename;
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(notFoundName, false);
            }
        }

        return notFound;
    }

    /**
     * Starts AudioCacheLoader unless the name is null, empty or is already the name being loaded.
     * The reply arrives in AudioCacheLoaderReceiver, which compares it against loadingFilename.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is put in the static registry under
     * that name first. A second request for the name already being saved is dropped, not queued.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                putCache(filename, cache);
                intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Registers the outgoing map under its own name, then saves it. This must run before switchTo
     * replaces audioCacheMap, because saveCache always saves whichever map is current.
     */
    private void saveCurrent() {
        putCache(currentFilename, audioCacheMap);
        saveCache(currentFilename);
    }

    /**
     * Saves only when a change came after the last confirmed save. It is called when the last
     * download finishes and when the service is destroyed.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFilename, audioCacheMap);
        }
    }

    /**
     * Completes a MERGE_AND_DELETE load of another file. The map loaded under name gets this
     * service's listeners and is given the current map to merge from. It then becomes current and
     * is registered under currentFilename. After that, name's file is deleted in the background,
     * flagged as not found so it is not merged again, and dropped from the registry. The method
     * returns false and changes nothing when name is empty, is the current file, or has no
     * registered map.
     */
    private boolean finishMerge(String name) {
        if (name != null && name.length() > 0 && !name.equals(currentFilename)) {
            AudioCacheMap cache = getCache(name);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.statusListener = cacheStatusListener;
                    if (cache != audioCacheMap && audioCacheMap != null) {
                        cache.mergeFrom(audioCacheMap);
                    }
                    audioCacheMap = cache;
                    // Registered under the current name because the entry under name is removed
                    // below, and this map is now the current file's.
                    putCache(currentFilename, audioCacheMap);
                }
                File file = getFileStreamPath(name);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete result is ignored: the name is flagged as not found whether or
                    // not the file could be removed.
                    FileDeleter deleter = new FileDeleter(success -> {});
                    deleter.execute(filePath);
                }
                setNotFound(this, name);
                if (name != null && name.length() > 0) {
                    if (audioCacheMaps != null) {
                        audioCacheMaps.remove(name);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Always saves the current map, whatever name is given, so a different name stores the current
     * entries under that file.
     */
    private void saveCache(String filename) {
        startSaver(filename, audioCacheMap);
    }

    /**
     * Resets the set to null when its last URI leaves, so the null test in isPending also covers
     * the empty case.
     */
    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * An ArraySet ignores duplicates, so a URI added twice still needs only one removal.
     */
    private void addPending(final String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * Safe to call with a null set or a null URI; both give false.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Built once and reused for every update; the channel id must match the one onCreate creates.
     * Callers change only the text and the progress, so values set earlier stay until they are
     * replaced.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Tells listeners that a download request was satisfied by a file already on disk, using the
     * same URI and path extras as DOWNLOADED.
     */
    private void notifyAlreadyInCache(final String downloadUri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", downloadUri);
        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The count is clamped at zero so that an extra release cannot drive it negative. For example,
     * with two downloads running the count is 2: the first finish leaves 1 and keeps foreground,
     * and the second reaches 0, saves if changed, and removes the notification.
     */
    private void finishOneDownload() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Gives the last path segment for the notification text. For example, "/a/b/song.mp3" gives
     * "song.mp3". A backslash is used only when the path has no forward slash. A path without
     * separators comes back whole, and null gives "".
     */
    private static String shortName(String path) {
        String shortName = "";
        if (path != null) {
            shortName = path;

            int slashPos = shortName.lastIndexOf('/');
            if (slashPos < 0) {
                slashPos = shortName.lastIndexOf('\\');
            }

            if (slashPos >= 0) {
                shortName = shortName.substring(slashPos + 1);
            }
        }

        return shortName;
    }

    /**
     * True only when the last change is strictly newer than the last confirmed save; two equal
     * times count as saved.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * If no map is registered for next, the current map with withPrev, else an empty one, is
     * registered under next and made current right away, and a load is
     * started. Entries added before LOADED arrives go into this interim map. The LOADER's LOADED
     * handler later calls switchTo(next, true), which merges that interim map into the loaded one.
     * withPrev decides whether the outgoing map's entries are merged into an already registered
     * map.
     */
    private void switchTo(final String next, final boolean withPrev) {
        final AudioCacheMap cache = getCache(next);
        if (cache == null) {
            if (!withPrev || audioCacheMap == null) {
                audioCacheMap = new AudioCacheMap(getCacheSize(), deleteListener);
            }
            // Set again because a freshly created map has no status listener.
            audioCacheMap.statusListener = cacheStatusListener;
            putCache(next, audioCacheMap);
            // startLoader does nothing if next is already the name being loaded, so a repeated
            // switch does not start a second load.
            startLoader(next);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // The identity test covers the case where the map registered under next is already the
            // current one, so a map is never merged into itself.
            if (withPrev && audioCacheMap != null && cache != audioCacheMap) {
                cache.mergeFrom(audioCacheMap);
            }
            audioCacheMap = cache;
        }

        // Set last; the registry calls above use next directly, not this field.
        currentFilename = next;
    }

    /**
     * Does nothing for the current name or an empty name; filename must not be null. When no file
     * was current yet, switchTo(filename, true) keeps entries gathered before any file was chosen.
     * Otherwise the outgoing file is saved first, and switchTo(filename, false) starts the new
     * file without the old entries. With no map, as after onDestroy, it goes straight to
     * switchTo(filename, false), which creates a new map.
     */
    @Override
    public void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (audioCacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchTo(filename, true);
                    return;
                }

                saveCurrent();
            }

            switchTo(filename, false);
        }
    }

    /**
     * The read methods below return a neutral value ("", false or CacheItem.empty()) when no map
     * is set, as is the case after onDestroy.
     */
    @Override
    public String getDirectory() {
        return audioCacheMap != null ? audioCacheMap.getDirectory() : "";
    }

    @Override
    public boolean isDownloaded(String uri) {
        return audioCacheMap != null ? audioCacheMap.isDownloaded(uri) : false;
    }

    @Override
    public boolean isInCache(String uri) {
        return audioCacheMap != null ? audioCacheMap.isInCache(uri) : false;
    }

    @Override
    public String getFilePath(String uri) {
        return audioCacheMap != null ? audioCacheMap.getFilePath(uri) : "";
    }

    @Override
    public String getFileName(String uri) {
        return audioCacheMap != null ? audioCacheMap.getFileName(uri) : "";
    }

    @Override
    public CacheItem getCacheItem(String uri) {
        return audioCacheMap != null ? audioCacheMap.getItem(uri) : CacheItem.empty();
    }

    /**
     * Returns true when the request is handled: the URI is already pending, its file is already on
     * disk, or it was handed to FileDownloader. It returns false when there is no map, no URI or
     * no network. The count is raised before any check, so every exit that leaves nothing running
     * calls finishOneDownload. The handed-off path keeps the count until the downloader's
     * DOWNLOADED, CANCELLED or ERROR broadcast. A duplicate request for a pending URI returns
     * before the count is raised.
     */
    @Override
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(uri)) {
            return true;
        }

        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (audioCacheMap != null && uri != null && uri.length() > 0) {
            // The network is skipped only when the entry is marked downloaded and the file still
            // exists; a recorded file that is missing from disk falls through to a fresh download.
            if (!overwrite && audioCacheMap.isDownloaded(uri)) {
                final String path = audioCacheMap.getFilePath(uri);
                File file = new File(path);
                if (file.exists()) {
                    audioCacheMap.setState(uri, CacheItem.CacheState.READY);
                    notifyAlreadyInCache(uri, path);
                    finishOneDownload();
                    return true;
                }
            }

            if (NetworkState.isOnline()) {
                audioCacheMap.setState(uri, CacheItem.CacheState.QUEUED);

                // The mkdirs result is ignored; nothing happens when the directory already exists.
                File directory = new File(audioCacheMap.getDirectory());
                directory.mkdirs();

                // The path is stored in the entry before the intent is built, because TO_PATH is
                // read back from the map.
                final String fileName = audioCacheMap.createPath(uri);
                audioCacheMap.setPath(uri, fileName);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", uri);
                intent.putExtra("id.pritafen.dianpieseshaoffline.extra.TO_PATH", audioCacheMap.getFilePath(uri));
                intent.putExtra("id.pritafen.dianpieseshaoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY", autoplay);
                // Tags the download with the file current at this moment. If the current file
                // changes before the download ends, the receiver treats the reply as belonging to
                // that other file.
                intent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("id.pritafen.dianpieseshaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                // The downloader is always given false here; the overwrite argument only decides
                // whether the existing-file check above runs.
                intent.putExtra("id.pritafen.dianpieseshaoffline.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("id.pritafen.dianpieseshaoffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Added after the start, and the DOWNLOADING handler checks this set, so this
                // download is not counted a second time there.
                addPending(uri);
                return true;
            }
        }

        finishOneDownload();
        return false;
    }

    /**
     * A plain cache download: no overwrite, no autoplay and no callback intent.
     */
    @Override
    public boolean downloadCache(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Sends CANCEL only for QUEUED or DOWNLOADING entries. The foreground count is released later,
     * when FileDownloader answers with CANCELLED, not here.
     */
    @Override
    public void cancelDownload(String uri) {
        if (audioCacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = audioCacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("id.pritafen.dianpieseshaoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", uri);
                intent.putExtra("id.pritafen.dianpieseshaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("id.pritafen.dianpieseshaoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * These senders use LocalBroadcastManager, so only receivers in this app's process get them.
     * Each adds CATEGORY_DEFAULT, matching the filters used in this class.
     */
    final void sendLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(final String downloadUri, final String path) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", downloadUri);
        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(final String downloadUri, final String path) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", downloadUri);
        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty because this error is not tied to a URI.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessage(final String uri, final String message) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name() string.
     */
    private void sendStatusChange(final CacheItem.CacheState status, final String uri) {
        Intent intent = new Intent();
        intent.setAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.STATUS", status.name());
        intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another file with MERGE_AND_DELETE set; its LOADED reply runs
     * finishMerge. It skips the current file and any name already flagged as not found. It does
     * not touch loadingFilename, so a merge neither blocks nor is blocked by a normal load.
     */
    @Override
    public void mergeCache(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME", filename);
                    intent.putExtra("id.pritafen.dianpieseshaoffline.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * This setter and the three after it do nothing when no map is set.
     */
    @Override
    public void setState(String uri, CacheItem.CacheState state) {
        if (audioCacheMap != null) {
            audioCacheMap.setState(uri, state);
        }
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        if (audioCacheMap != null) {
            audioCacheMap.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public void setSize(String uri, int size) {
        if (audioCacheMap != null) {
            audioCacheMap.setSize(uri, size);
        }
    }

    @Override
    public void setSizeAndState(String uri, int size, CacheItem.CacheState state) {
        if (audioCacheMap != null) {
            audioCacheMap.setSizeAndState(uri, size, state);
        }
    }

    /**
     * The full path of a cached file's name (CacheItem.fileName) in the cache directory.
     */
    public String getCacheFilePath(String fileName) {
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Keeps the position (milliseconds) the URI's track resumes from in its cache entry.
     */
    public void setPosition(String uri, int position) {
        if (audioCacheMap != null) {
            audioCacheMap.setPosition(uri, position);
        }
    }

    /**
     * Works only online and only for an entry marked downloaded; otherwise it returns false
     * without deleting anything. It returns true before the file is gone, and the outcome arrives
     * later as DELETED or as an ERROR. A file that is already missing resets the entry at once,
     * with no DELETED broadcast. An empty stored path returns true with no change.
     */
    @Override
    public boolean deleteCache(final String uri) {
        if (audioCacheMap != null && uri != null && uri.length() > 0) {
            if (NetworkState.isOnline()) {
                if (audioCacheMap.isDownloaded(uri)) {
                    final String path = audioCacheMap.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleter deleter = new FileDeleter(success -> {
                                if (success) {
                                    audioCacheMap.setDownloaded(uri, false);
                                    audioCacheMap.setState(uri, CacheItem.CacheState.READY);
                                    sendDeleted(uri, path);
                                } else {
                                    sendErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            });
                            deleter.execute(path);
                        } else {
                            audioCacheMap.setDownloaded(uri, false);
                            audioCacheMap.setState(uri, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service for in-process clients.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the broadcaster, the notification channel on Android O and later, a working map with
     * the status listener, and the four receivers. The null checks register each receiver at most
     * once per service instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String name = getString(R.string.audio_manager_notification_channel);
            // The id "audio_cache" must match the builder's channel. Low importance, no badge, no
            // lights, no vibration and secret lock-screen visibility keep the progress
            // notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared AudioCacheMap.EMPTY_MAP with a map of this service's own, so entries
        // are never written into that shared instance.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY_MAP) {
            audioCacheMap = new AudioCacheMap(getCacheSize(), deleteListener);
        }

        // Cannot be passed in the field initializer, because cacheStatusListener is declared after
        // audioCacheMap.
        audioCacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.dianpieseshaoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("id.pritafen.dianpieseshaoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.pritafen.dianpieseshaoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.pritafen.dianpieseshaoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.pritafen.dianpieseshaoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.dianpieseshaoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("id.pritafen.dianpieseshaoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("id.pritafen.dianpieseshaoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight; saver replies are matched against this name.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.dianpieseshaoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("id.pritafen.dianpieseshaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("id.pritafen.dianpieseshaoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("id.pritafen.dianpieseshaoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first startLoader for any name goes ahead.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.dianpieseshaoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("id.pritafen.dianpieseshaoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("id.pritafen.dianpieseshaoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so replies arriving after this point are not handled. Any
     * unsaved change still starts a save. The map's listeners are then detached so its later
     * callbacks do not reach this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }

        // With no map, the read methods return defaults, the setters do nothing, and
        // setCurrentFile creates a new map.
        audioCacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // onRebind is called when a client binds again
    }

    /**
     * Dispatches start intents by action; START and SET_ITEM do nothing beyond starting the
     * service. SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("id.pritafen.dianpieseshaoffline.AudioCache.action.START")) {

        } else if (action.equals("id.pritafen.dianpieseshaoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("id.pritafen.dianpieseshaoffline.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save is unconditional. With it, the save runs only if a
            // change came after the last confirmed save.
            if (!onlyIfChanged || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("id.pritafen.dianpieseshaoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("id.pritafen.dianpieseshaoffline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("id.pritafen.dianpieseshaoffline.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("id.pritafen.dianpieseshaoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; callers of this action learn the outcome from the
            // AudioCache broadcasts.
            download(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("id.pritafen.dianpieseshaoffline.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI");
            deleteCache(uri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles FileDownloader broadcasts. An event counts as current when its cache-file tag equals
     * the current file. Events for another file are still applied when the URI has an entry in the
     * current map. Each action is tested in its own if, but an intent has one action, so at most
     * one block runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.AUDIO_CACHE_FILENAME");
            final boolean currentDownload = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("id.pritafen.dianpieseshaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String downloadUri = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (currentDownload || audioCacheMap.isInCache(downloadUri)) {
                        String path = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.TO_PATH");
                        audioCacheMap.setState(downloadUri, CacheItem.CacheState.DOWNLOADING);
                        // A URI not yet pending was not started here. It is counted now, so its
                        // completion releases only the count it raised.
                        if (!isPending(downloadUri)) {
                            foregroundCount++;
                        }
                        addPending(downloadUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI", downloadUri);
                        downloadingIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("id.pritafen.dianpieseshaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String downloadUri = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    boolean pending = false;

                    // Marks the entry both downloaded and DOWNLOADED, so later isDownloaded checks
                    // in download() can reuse the file.
                    if (currentDownload || audioCacheMap.isInCache(downloadUri)) {
                        String path = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.TO_PATH");
                        audioCacheMap.setDownloaded(downloadUri, true);
                        audioCacheMap.setState(downloadUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY", false);
                        // Fires the PendingIntent given to download() once the file is in place. A
                        // PendingIntent that was cancelled in the meantime is ignored.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before removePending clears it. A download tagged with the current
                        // file always releases a count. One tagged with another file releases a
                        // count only if this service is still holding it as pending.
                        pending = currentDownload || isPending(downloadUri);
                        removePending(downloadUri);
                        sendDownloaded(downloadUri, path);
                        if (pending) {
                            finishOneDownload();
                        }
                    }

                    // Runs even when the block above ran. A URI present in the current map is
                    // updated there, and the file named in the tag is updated through
                    // AudioCacheUpdater too. A null or empty tag makes saveDownloadedToUpdater
                    // send nothing.
                    if (!currentDownload) {
                        String path = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.TO_PATH");
                        saveDownloadedToUpdater(audioCacheFilename, downloadUri, path, intent);
                    }
                }
            }

            if ("id.pritafen.dianpieseshaoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentDownload || audioCacheMap.isInCache(uri)) {
                        // Both values are cast to int for setProgress, so byte counts above
                        // Integer.MAX_VALUE wrap. A missing extra reads as 0.
                        long progress = intent.getLongExtra("id.pritafen.dianpieseshaoffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("id.pritafen.dianpieseshaoffline.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.TO_PATH");
                        String fileName = "";

                        if (path != null) {
                            fileName = shortName(path);
                        }

                        Notification notification = getNotificationBuilder().setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification's text and progress bar rather than adding a second
                        // notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("id.pritafen.dianpieseshaoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentDownload || audioCacheMap.isInCache(uri)) {
                        // The same release rule as DOWNLOADED applies: a count is returned only
                        // for a current-file download or for a URI still pending.
                        audioCacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                        if (currentDownload || isPending(uri)) {
                            removePending(uri);
                            finishOneDownload();
                        }
                    }
                }
            }

            if ("id.pritafen.dianpieseshaoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentDownload || audioCacheMap.isInCache(uri)) {
                        audioCacheMap.setState(uri, CacheItem.CacheState.ERROR);
                        // The downloader's message is forwarded when present; otherwise a generic
                        // ERROR with an empty FILE extra is sent.
                        final String message = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.FILE", uri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            sendError();
                        }

                        if (currentDownload || isPending(uri)) {
                            removePending(uri);
                            finishOneDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply naming savingFilename is acted on; replies for
     * other names are ignored. Each handled outcome re-broadcasts, clears savingFilename so a new
     * save can start, and then starts any load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("id.pritafen.dianpieseshaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String saved = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME");
                if (saved != null) {
                    if (saved.equals(savingFilename)) {
                        // A reply for a file switched away from marks nothing saved: the current
                        // file's changes are not in it.
                        if (saved.equals(currentFilename)) {
                            markSaved();
                        }
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("id.pritafen.dianpieseshaoffline.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME", saved);
                        localBroadcastManager.sendBroadcast(savedIntent);
                        savingFilename = "";

                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            startLoader(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }

            // A cancelled save leaves the change time untouched, so the changes still count as
            // unsaved.
            if ("id.pritafen.dianpieseshaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String saved = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME");
                if (saved != null) {
                    if (saved.equals(savingFilename)) {
                        sendCancelled(saved);
                        savingFilename = "";

                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            startLoader(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }

            // A failed save also leaves the changes unsaved; the next saveIfChanged will try
            // again.
            if ("id.pritafen.dianpieseshaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String saved = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME");
                if (saved != null) {
                    if (saved.equals(savingFilename)) {
                        sendError();
                        savingFilename = "";

                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            startLoader(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A LOADED reply for a merge goes to finishMerge. A normal
     * LOADED reply is applied only if its file is still current, so a file switched away from
     * before its load finished is not made current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("id.pritafen.dianpieseshaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String loaded = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME");
                if (loaded != null && loaded.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("id.pritafen.dianpieseshaoffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (finishMerge(loaded)) {
                            markChanged();
                            sendLoaded(loaded);
                        }
                    } else {
                        if (loaded.equals(currentFilename)) {
                            // The map now holds the interim entries together with the file's, so
                            // it is marked changed and the next save writes them back.
                            switchTo(loaded, true);
                            if (loaded.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }

                            markChanged();
                            sendLoaded(loaded);
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("id.pritafen.dianpieseshaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String loaded = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME");
                if (loaded != null) {
                    if (loaded.equals(loadingFilename)) {
                        sendCancelled(loaded);
                        loadingFilename = "";
                    }
                }
            }

            // A missing merge source is flagged so mergeCache never asks for it again. A missing
            // file in a normal load reports an error only when it matches the load in flight, and
            // the interim map stays current and registered under that name.
            if ("id.pritafen.dianpieseshaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String loadingName = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("id.pritafen.dianpieseshaoffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    setNotFound(AudioCacheService.this, loadingName);
                } else {
                    if (loadingName != null && loadingName.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }

            // Merge errors are silent and not flagged, so a later mergeCache may try the same file
            // again.
            if ("id.pritafen.dianpieseshaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String loadingName = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("id.pritafen.dianpieseshaoffline.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (loadingName != null && loadingName.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies about downloads recorded in another cache file. SAVED
     * reports DOWNLOADED and fires any autoplay intent. Every outcome releases a foreground count
     * only if this service still holds the URI as pending, so a count already released by the
     * downloader receiver is not released twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("id.pritafen.dianpieseshaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("id.pritafen.dianpieseshaoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if (isPending(uri)) {
                        removePending(uri);
                        sendDownloaded(uri, path);
                        finishOneDownload();
                    } else {
                        sendDownloaded(uri, path);
                    }
                }
            }

            if ("id.pritafen.dianpieseshaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);
                        finishOneDownload();
                    }
                }
            }

            if ("id.pritafen.dianpieseshaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);
                        finishOneDownload();
                    }
                }
            }
        }
    }
}
