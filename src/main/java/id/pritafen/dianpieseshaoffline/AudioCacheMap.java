/*
 * Each URI's CacheItem lives in an access-ordered LinkedHashMap, so every get or put moves the
 * entry to the most recent end, and trim removes entries from the eldest end. Mutators create
 * entries on demand through entry(); that, mergeFrom and load are the only places that trim. Map
 * access is guarded by the instance lock, and statusListener is called only after the lock is
 * released. load and save convert to and from JSON, and save goes through a temporary file
 * followed by a rename.
 */
package id.pritafen.dianpieseshaoffline;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one offline cache file, keyed by URI. At most maxSize entries are kept: a new entry
 * beyond that drops the least recently used one, whose downloaded file is then deleted in the
 * background and the result reported to deleteListener. Every change of an entry's state or
 * position is reported to statusListener. On disk a map is a JSON object holding one object per URI.
 */
public class AudioCacheMap {

    /**
     * The shared empty map. It holds no entry: with maxSize 0 every new entry is dropped at once.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Receives the URI of a dropped entry, the absolute path of its file and whether deleting that
     * file succeeded.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String fromUri, String toPath, boolean result);
    }

    /**
     * This field can be reassigned at any time. Callers copy it into a local before the null
     * check, so the check and the call see the same listener.
     */
    public DeleteResultListener deleteListener;
    /**
     * Notified through report() of state and position changes, never while the map's lock is held.
     */
    public StatusListener statusListener;
    /**
     * Maps read by load take this from AudioCacheService.getCacheSize. A value of 0 keeps nothing.
     */
    private final int maxSize;
    /**
     * The third argument, true, makes iteration run from least to most recently accessed. Since
     * get counts as an access, even read-only queries such as isDownloaded reorder the entries.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteResultListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The directory holding the cached files, inside the application's files directory ("" without
     * an application context).
     */
    public String getDirectory() {
        // The directory is computed on every call rather than stored, because the application
        // context is null until the application is created, and EMPTY_MAP is built when the class
        // loads.
        Context context = AudioApplication.getAppContext();
        return context != null ? new File(context.getFilesDir(), "audio_cache").getAbsolutePath() : "";
    }

    /**
     * The entry for the URI, added when missing.
     */
    private synchronized CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gets a default CacheItem, and adding it can push the eldest entry out at
        // once.
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // With maxSize 0, as in EMPTY_MAP, the item just added is itself removed, and the
            // caller writes into an item that is no longer in the map.
            trim();
        }

        return item;
    }

    private synchronized void trim() {
        // The iterator starts at the least recently used entry. For example, with maxSize 2 and
        // entries A, B, C (A oldest), only A is removed and the loop stops.
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            // This only starts the FileDeleter. Its callback reports to deleteListener later.
            deleteFile(eldest.getKey(), eldest.getValue());
        }
    }

    private void deleteFile(final String uri, CacheItem item) {
        // Only a downloaded entry with a file name has a file to delete. Other entries are dropped
        // without any deleteListener call.
        if (item.downloaded && item.fileName.length() > 0) {
            final String path = new File(getDirectory(), item.fileName).getAbsolutePath();
            // The callback captures uri and path, but deleteListener is read when the callback
            // fires, not when the delete starts.
            new FileDeleter(success -> {
                DeleteResultListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(uri, path, success);
                }
            }).execute(path);
        }
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized boolean isInCache(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The full path of the URI's cached file, or "" when none was given.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * The URI's entry, or an empty one when it is not in the cache.
     */
    public synchronized CacheItem getItem(String uri) {
        // A miss returns CacheItem.empty() rather than adding an entry, so queries on unknown URIs
        // never trigger a trim.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(uri);
            // An unchanged state returns early without a report. A new entry is still added even
            // when its initial state already equals the given state.
            if (item.state == state) {
                return;
            }
            item.state = state;
        }

        // The report is sent after leaving the synchronized block, so a listener that calls back
        // into the map, or takes other locks, runs without this map's lock held.
        report(uri, state);
    }

    /**
     * Tells statusListener, outside the map's lock, that the URI's entry (now in state) changed.
     */
    private void report(String uri, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        // Unlike setState and setPosition, this and setSize report nothing to statusListener.
        entry(uri).downloaded = downloaded;
    }

    public synchronized void setSize(String uri, int size) {
        entry(uri).size = size;
    }

    public void setSizeAndState(String uri, int size, CacheItem.CacheState state) {
        // The size and the state are set under two separate lock acquisitions, so another thread
        // can see the new size before the new state.
        setSize(uri, size);
        setState(uri, state);
    }

    /**
     * Keeps the playback position (milliseconds) the track resumes from. A new position is a
     * change of the entry, reported to statusListener with the entry's state.
     */
    public void setPosition(String uri, int position) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = entry(uri);
            // Equal positions return early without a report, as in setState.
            if (item.position == position) {
                return;
            }
            item.position = position;
            // The state is copied under the lock so that report gets the value that went with this
            // position.
            state = item.state;
        }

        report(uri, state);
    }

    /**
     * A file name for the URI's download: a hash of the whole URI, then the last part of its path
     * (letters, digits, '.', '-' and '_' only), e.g. "5d41402a_track.mp3".
     */
    public String createPath(String uri) {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash covers the whole uri, query included, so URIs that differ only in their query
        // get different names. %08x always gives eight hex digits, including for negative hash
        // codes.
        String hash = String.format("%08x", uri.hashCode());
        // A uri that ends in '/' leaves an empty name, so the hash alone is used.
        return name.length() > 0 ? hash + "_" + name : hash;
    }

    /**
     * Sets the file name (as made by createPath) of the URI's cached file.
     */
    public synchronized void setPath(String uri, String fileName) {
        // A null name is stored as "", which keeps the length checks in getFilePath and deleteFile
        // working.
        entry(uri).fileName = fileName != null ? fileName : "";
    }

    /**
     * Copies the other map's entries into this one. Where both hold a URI, the other's entry wins
     * unless only this one has a downloaded file.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, and that lock is released before this
        // map's lock is taken, so the two are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if this entry is downloaded and the other's is not, this entry is kept.
                // In every other case the other's wins. The CacheItem objects end up shared
                // between both maps, not copied.
                if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            // A merge can exceed maxSize. The merged entries were just put, so they count as most
            // recent, and trim drops older local entries first.
            trim();
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException; an unreadable one
     * IOException.
     */
    public static AudioCacheMap load(File file) throws IOException {
        // A missing file makes FileInputStream throw FileNotFoundException, which passes straight
        // to the caller.
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        // Loaded maps have no deleteListener, so files of entries dropped by the trim below are
        // deleted without any listener being told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try {
            // A JSON error, a non-object value or an unknown state name (valueOf throws
            // IllegalArgumentException) all become an IOException, so callers deal with a single
            // failure type.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String uri = keys.next();
                JSONObject object = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.downloaded = object.optBoolean("downloaded");
                item.fileName = object.optString("fileName");
                // A missing state reads as NONE.
                item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
                item.size = object.optInt("size");
                item.position = object.optInt("position");
                // Entries are written straight into items rather than through entry(), so nothing
                // is trimmed or reported per entry.
                map.items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file, e);
        }
        // A single trim at the end handles a file that holds more entries than the current cache
        // size allows.
        map.trim();

        return map;
    }

    /**
     * Writes the map to a temporary file that then replaces the given one.
     */
    public synchronized void save(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Entries are written in the map's iteration order, least recently used first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("downloaded", item.downloaded);
                object.put("fileName", item.fileName);
                object.put("state", item.state.name());
                object.put("size", item.size);
                object.put("position", item.position);
                json.put(entry.getKey(), object);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        // Writing to a ".tmp" file and then renaming means a failure during the write leaves the
        // previous file untouched instead of half-written.
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }

        // renameTo reports failure by returning false. The temporary file is then removed and the
        // failure raised as an IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
