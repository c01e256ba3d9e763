/*
 * Holds a fixed list of AudioItem tracks together with changeable navigation state: the current
 * index, the shuffled play order, and the shuffle and repeat modes. PlaylistExpander gathers the
 * fields and tracks, and build() copies them into a Playlist, checking that any carried sortOrder
 * still fits. PlaylistLoader writes that state as JSON to the app's files directory and rebuilds
 * it through an expander. Navigation converts between list indexes and play-order positions
 * through sortOrder when shuffling. Both helpers hold a volatile state that another thread may set
 * to CANCELLED; once it is set, their own setState never changes it.
 */
package id.pritafen.dianpieseshaoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the play order used while shuffling, and the
 * repeat and shuffle modes that decide which track follows which. Built by a
 * {@link PlaylistExpander}, saved and loaded as JSON by a {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * currentPosition and indexAt read sortOrder only in SHUFFLE.
     */
    public enum ShuffleMode {
        /** Tracks play in list order. */
        SEQUENTIAL,
        /** Tracks play in the shuffled order (sortOrder). */
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        /** The current track plays again when it ends. */
        ONE_TRACK,
        /** After the last track the play order starts over. */
        ALL_TRACKS
    }

    public enum AdvanceMode {
        /** The user asked for the next track: the repeat-one mode does not hold it back. */
        MANUAL,
        /** The current track came to its end: repeat-one plays it again. */
        AUTOMATIC
    }

    public enum PlaylistSource {
        /** Put together by the app itself from its resource arrays. */
        AUTOMATIC
    }

    /**
     * A single generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    /** "Screen/playlist_N"; two playlists with the same id are the same playlist. */
    public final String id;
    public final String name;
    public final String description;
    public final String author;
    public final String category;
    public final String artwork;
    /** Folder under assets/ holding this playlist's asset tracks; null or "" for none. */
    public final String folder;
    /** Activity class that shows this playlist (the notification opens it). */
    public final String className;
    public final PlaylistSource source;
    /** Bits kept with the playlist and its saved file; the player gives them no meaning. */
    public final int flags;
    /** The tracks, in list order. */
    public final List<AudioItem> tracks;
    /** Play order while shuffling: a permutation of the track indexes. */
    public int[] sortOrder;

    /**
     * Public and changeable: a change takes effect at the next move. Setting SHUFFLE does not
     * reshuffle, so the sortOrder already present is used, which is the identity order unless
     * shuffle() ran.
     */
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The player's state as last seen by a screen showing this playlist. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Either -1 or a valid index: setCurrentIndex maps anything else to -1, and moves go through
     * indexAt.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistExpander expander, List<AudioItem> tracks) {
        id = expander.id;
        name = expander.name;
        description = expander.description;
        author = expander.author;
        category = expander.category;
        artwork = expander.artwork;
        // Only null falls back to the id's folder, so an explicit "" is kept. Example: with id
        // "Audio437679/playlist_1" and folder null, folder becomes "Audio437679".
        folder = expander.folder != null ? expander.folder : folderOf(expander.id);
        className = expander.className;
        source = expander.source;
        flags = expander.flags;
        // The list comes from build as a fresh copy, so later changes to the expander's list do
        // not reach the playlist, and the wrapper blocks changes made through the playlist.
        this.tracks = Collections.unmodifiableList(tracks);
        shuffleMode = expander.shuffleMode != null ? expander.shuffleMode : ShuffleMode.SEQUENTIAL;
        repeatMode = expander.repeatMode != null ? expander.repeatMode : RepeatMode.OFF;
        // A play order kept from another playlist is only reused if it still fits these tracks.
        if (isPermutation(expander.sortOrder, tracks.size())) {
            // Cloned, so later changes to the expander's array leave this playlist's order alone.
            sortOrder = expander.sortOrder.clone();
        } else {
            // Example: with 3 tracks, {2,0,1} would have been reused, while {0,0,1} or an array of
            // length 2 is replaced by {0,1,2}.
            sortOrder = identityOrder(tracks.size());
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so shuffle pins no track to the front.
                shuffle();
            }
        }
    }

    /**
     * The default folder is the directory part of the id: "Audio437679/playlist_1" keeps its
     * assets in assets/Audio437679/.
     */
    private static String folderOf(String id) {
        int slash = id != null ? id.lastIndexOf('/') : -1;
        // slash > 0 also rejects an id starting with '/': "/x" and "playlist_1" both give null.
        return slash > 0 ? id.substring(0, slash) : null;
    }

    private static int[] identityOrder(int size) {
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * With the length equal to size and no index repeated, every index from 0 to size-1 appears
     * exactly once. Example for size 3: {2,0,1} gives true, {2,2,1} gives false.
     */
    private static boolean isPermutation(int[] order, int size) {
        if (order == null || order.length != size) {
            return false;
        }
        boolean[] seen = new boolean[size];
        for (int index : order) {
            if (index < 0 || index >= size || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    /**
     * Whether the four resource arrays can be expanded into a playlist by a playlist manager:
     * the files and types arrays exist, have the same non-zero length, and every type is one of
     * the track-type words. Otherwise a screen builds its list itself.
     */
    public static boolean matchesResources(Context context, int typesArrayRes, int filesArrayRes) {
        try {
            Resources resources = context.getResources();
            String[] types = resources.getStringArray(typesArrayRes);
            String[] files = resources.getStringArray(filesArrayRes);
            // An empty files array is rejected, even when types is empty too.
            if (files.length == 0 || types.length != files.length) {
                return false;
            }
            for (String type : types) {
                if (AudioItem.TrackType.parse(type) == null) {
                    return false;
                }
            }
            return true;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * Called before playlists are compared. Playlists share no static state that could be out of
     * date, so there is nothing to bring up to date.
     */
    public static void refresh() {
    }

    public int size() {
        return tracks.size();
    }

    /**
     * Same playlist: same id, whatever the tracks and the current index.
     */
    public boolean isSamePlaylist(Playlist playlist) {
        // A playlist with a null id is never the same as another, not even itself; isEqualTo
        // handles the same-instance case first.
        return playlist != null && id != null && id.equals(playlist.id);
    }

    /**
     * The same instance, or the same playlist with the same tracks and the same current index.
     */
    public boolean isEqualTo(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) object;
        // Modes and sortOrder are not compared here; hasSameOrder compares the order.
        if (!isSamePlaylist(playlist) || size() != playlist.size()
                || currentIndex != playlist.currentIndex) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!tracks.get(i).isSameAs(playlist.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist playlist) {
        // Compares element by element, whatever the shuffle mode of either playlist.
        return playlist != null && Arrays.equals(sortOrder, playlist.sortOrder);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentIndex(int index) {
        // Because of the isValidIndex check, -1 is never the current index.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * @return The track at index, or null if there is none.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return The current track's index, or -1 if there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Makes index the current track; an index outside the list leaves no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * @return The index of the first track that is the same as item, or -1.
     */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The index of the first track with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Tracks whose uri is null are skipped, and a null argument matches nothing.
            if (tracks.get(i).uri != null && tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the current track within the play order (list order, or sortOrder while
     * shuffling); -1 if there is no current track.
     */
    private int currentPosition() {
        // Example: with sortOrder {2,0,1} while shuffling and currentIndex 0, the loop returns
        // position 1.
        if (currentIndex < 0) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int position = 0; position < sortOrder.length; position++) {
            if (sortOrder[position] == currentIndex) {
                return position;
            }
        }
        // Cannot be reached while sortOrder is a permutation of the tracks.
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? sortOrder[position] : position;
    }

    /**
     * Moves to the track before the current one in the play order. Before the first track it
     * goes round to the last one only when all tracks repeat; without a current track it starts
     * at the first.
     *
     * @return Whether there is a current track afterwards.
     */
    public boolean moveToPrevious() {
        if (tracks.isEmpty()) {
            return false;
        }
        // Trace with 3 tracks in SEQUENTIAL at position 0: with repeat OFF the position stays 0
        // and the first track is set again; with ALL_TRACKS it becomes 2.
        int position = currentPosition();
        if (position < 0) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = tracks.size() - 1;
        }
        // Always returns true for a non-empty list, even when the track did not change.
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track that follows the current one in the play order. When a track ends
     * (AUTOMATIC), repeat-one keeps the current track. After the last track the order starts over
     * when all tracks repeat; otherwise the current track stays and false is returned.
     *
     * @return Whether a track to play follows.
     */
    public boolean moveToNext(AdvanceMode mode) {
        if (tracks.isEmpty()) {
            return false;
        }
        int position = currentPosition();
        // With no current track, playback starts at the first position of the play order, whatever
        // the mode.
        if (position < 0) {
            currentIndex = indexAt(0);
            return true;
        }
        // Only AUTOMATIC is held back by ONE_TRACK; MANUAL falls through and advances.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position + 1 < tracks.size()) {
            currentIndex = indexAt(position + 1);
            return true;
        }
        // Trace with 3 tracks at position 2: ALL_TRACKS goes to position 0; otherwise the method
        // returns false and currentIndex is unchanged.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
            return true;
        }
        return false;
    }

    /**
     * Makes a new random play order that starts with the current track, so the others all follow
     * it once.
     */
    public void shuffle() {
        int size = tracks.size();
        int[] order = identityOrder(size);
        // Fisher–Yates: j is drawn from 0 to i inclusive, so every order is equally likely.
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // The current track swaps places with whatever landed first. Example: order {1,2,0} with
        // current 0 becomes {0,2,1}, so moveToNext then visits each other track once.
        if (currentIndex >= 0) {
            for (int i = 0; i < size; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
        }
        // shuffleMode is not changed here; the new order is used only while the mode is SHUFFLE.
        sortOrder = order;
    }

    /**
     * Builds a Playlist: from resource arrays (screens) or from string arrays (playlist managers),
     * on top of the tracks and fields copied from another playlist. A playlist manager may cancel
     * it from another thread while it adds tracks.
     */
    public static class PlaylistExpander {

        /**
         * Copied as they are by the Playlist constructor; null modes become SEQUENTIAL and OFF
         * there.
         */
        public String id;
        public String name;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String folder;
        public String className;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public int flags;
        public List<AudioItem> tracks = new ArrayList<>();
        public int[] sortOrder;

        /**
         * Volatile, so a cancel() from another thread is seen by the addTracks loop at its next
         * pass.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * An empty expander; the class of the given context (a screen) is the default className.
         */
        public PlaylistExpander(Context context) {
            // Only className is set here; a null id also leaves the default folder null.
            className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four string-array resources.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                                          int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // getStringArray throws Resources.NotFoundException for a missing id, and this
            // overload does not catch it.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per file name or URL. Missing titles, descriptions or types are left
         * empty; a missing or unknown type is guessed from the uri. Stops early when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // Has no effect after a cancel, because setState leaves CANCELLED in place.
            setState(PlaylistLoader.LoaderState.RUNNING);
            // New tracks are appended to a copy that replaces tracks at the end, so a run
            // cancelled after 2 of 5 files keeps its existing tracks plus those 2.
            List<AudioItem> list = new ArrayList<>(tracks);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Shorter arrays are allowed: with 3 files and 1 title, tracks 2 and 3 get the
                // title "".
                String type = i < types.length ? types[i] : null;
                AudioItem.TrackType trackType = AudioItem.TrackType.parse(type);
                list.add(new AudioItem(files[i],
                        trackType != null ? trackType : AudioItem.TrackType.guess(files[i]),
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : ""));
            }
            tracks = list;
            return this;
        }

        public Playlist build() {
            // build still works after a cancel; the state then remains CANCELLED instead of
            // becoming FINISHED.
            Playlist playlist = new Playlist(this, new ArrayList<>(tracks));
            setState(PlaylistLoader.LoaderState.FINISHED);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            // CANCELLED is final for setState; only cancel() writes the state directly.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory. A playlist manager
     * may set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so that a playlist manager can set CANCELLED from another thread;
         * open and save check it, and their setState never overwrites it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Last modification time of the file opened or saved, in ms since the epoch. */
        public long modifiedTime;

        /**
         * Set by the one-argument constructor for save, or by load.
         */
        private Playlist playlist;
        /**
         * Text read by open and parsed by load; it stays null until an open completes.
         */
        private String json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its modification time.
         *
         * @throws FileNotFoundException The file does not exist.
         */
        public void open(Context context, String filename) throws IOException {
            // open leaves the state RUNNING; only load moves it on to FINISHED or FAILED.
            setState(LoaderState.RUNNING);
            File file = new File(context.getFilesDir(), filename);
            if (!file.isFile()) {
                setState(LoaderState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Ends at end of file or at a cancel; a cancel leaves only part of the text in
                // json, which load then fails to parse.
                while (!isCancelled() && (count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
                json = bytes.toString("UTF-8");
                modifiedTime = file.lastModified();
            } finally {
                in.close();
            }
        }

        /**
         * Parses the file read by {@link #open}.
         *
         * @throws IOException Nothing was read, or the file is no playlist.
         */
        public Playlist load(Context context) throws IOException {
            if (json == null) {
                throw new IOException("no playlist file was opened");
            }
            try {
                playlist = fromJson(new JSONObject(json));
                setState(LoaderState.FINISHED);
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            File file = new File(context.getFilesDir(), filename);
            try {
                // The whole text is built before the file is opened, so a JSONException leaves any
                // existing file untouched.
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                modifiedTime = file.lastModified();
                setState(LoaderState.FINISHED);
            } catch (JSONException | IOException e) {
                setState(LoaderState.FAILED);
                // An IOException is rethrown as it is; a JSONException is wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * org.json's put with a null value stores no key, so null fields are absent from the file
         * and fromJson's optString(..., null) reads them back as null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("id", playlist.id);
            object.put("name", playlist.name);
            object.put("description", playlist.description);
            object.put("author", playlist.author);
            object.put("category", playlist.category);
            object.put("artwork", playlist.artwork);
            object.put("folder", playlist.folder);
            object.put("className", playlist.className);
            if (playlist.source != null) {
                object.put("source", playlist.source.name());
            }
            object.put("flags", playlist.flags);
            object.put("shuffleMode", playlist.shuffleMode.name());
            object.put("repeatMode", playlist.repeatMode.name());
            // Saved separately because the constructor always starts at -1; fromJson restores it
            // after build.
            object.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : playlist.sortOrder) {
                order.put(index);
            }
            object.put("sortOrder", order);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                // The type's word is written here, and parse turns it back into a TrackType on
                // load.
                track.put("type", item.streamInfo.word);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            object.put("tracks", tracks);
            return object;
        }

        private static Playlist fromJson(JSONObject object) throws JSONException {
            // id is required, and getString throws JSONException when it is missing; name is
            // optional.
            PlaylistExpander expander = new PlaylistExpander(object.getString("id"),
                    object.optString("name", null));
            expander.description = object.optString("description", null);
            expander.author = object.optString("author", null);
            expander.category = object.optString("category", null);
            expander.artwork = object.optString("artwork", null);
            expander.folder = object.optString("folder", null);
            expander.className = object.optString("className", null);
            if (object.has("source")) {
                expander.source = PlaylistSource.valueOf(object.getString("source"));
            }
            // A missing flags value reads as 0.
            expander.flags = object.optInt("flags");
            // Both modes are required; an unknown name makes valueOf throw
            // IllegalArgumentException.
            expander.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
            expander.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
            // Read as it is; if it is no permutation of the track count, the Playlist constructor
            // replaces it.
            JSONArray order = object.getJSONArray("sortOrder");
            expander.sortOrder = new int[order.length()];
            for (int i = 0; i < order.length(); i++) {
                expander.sortOrder[i] = order.getInt(i);
            }
            JSONArray tracks = object.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Unlike addTracks, no type is guessed from the uri: a word that does not parse
                // makes the whole file fail.
                AudioItem.TrackType type = AudioItem.TrackType.parse(track.getString("type"));
                if (type == null) {
                    throw new JSONException("unknown track type " + track.getString("type"));
                }
                AudioItem item = new AudioItem(track.getString("uri"), type,
                        track.optString("title", null), track.optString("description", null));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                expander.tracks.add(item);
            }
            // The expander is local, so its state moving to FINISHED is seen by nobody.
            Playlist playlist = expander.build();
            // optInt falls back to -1, and an index out of range also ends as -1 through
            // setCurrentIndex.
            playlist.setCurrentIndex(object.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
