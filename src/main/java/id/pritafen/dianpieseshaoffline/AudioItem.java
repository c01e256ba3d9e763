/*
 * A track's identity (uri, type, title, description) is fixed, while the artist, album and year
 * tags can be filled in later. Comparisons of identity look only at type and uri, through isSameAs
 * and the null-tolerant areSame. Items are passed between components as Parcelables. TrackType
 * decides whether a track is an asset, downloadable or live.
 */
package id.pritafen.dianpieseshaoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The uri is a file name inside the playlist's asset folder for an
 * asset, or a URL for a file or a live stream (see {@link TrackType}).
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named in the {@code <Screen>_track_types} resource arrays.
     */
    public enum TrackType {
        /** A file in the playlist's folder under assets/. */
        ASSET("asset"),
        /** A finite file at a URL; it can be downloaded for offline playback. */
        FILE("file"),
        /** A live stream at a URL; it has no end and cannot be downloaded. */
        LIVE("live");

        /**
         * The word used for this type in the track-types arrays and in saved playlists.
         */
        public final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Looks up a type word (case-insensitive).
         *
         * @return The type, or null if the word is none of "asset", "file" and "live".
         */
        public static TrackType parse(String word) {
            // Only the argument is trimmed. For example, " Live " gives LIVE, while "stream" gives
            // null.
            if (word != null) {
                for (TrackType type : values()) {
                    if (type.word.equalsIgnoreCase(word.trim())) {
                        return type;
                    }
                }
            }
            return null;
        }

        /**
         * Type of a track whose type word is missing or unknown: a uri with a scheme is a file
         * at a URL, anything else an asset.
         */
        static TrackType guess(String uri) {
            // Any uri containing "://" is taken as FILE, never LIVE, so live streams need their
            // type word. "intro.mp3" and a null uri give ASSET.
            return uri != null && uri.contains("://") ? FILE : ASSET;
        }
    }

    /**
     * empty() always returns this same instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", TrackType.FILE, "", "");

    public final String uri;
    public final TrackType streamInfo;
    public final String title;
    public final String description;
    /**
     * These are the only mutable fields. They stay null until set.
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, TrackType type, String title, String description) {
        this.uri = uri;
        this.streamInfo = type;
        this.title = title;
        this.description = description;
    }

    /**
     * The "no item" sentinel: it has an empty uri, so it is the same as no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe {@link #isSameAs}: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameAs(b);
    }

    /**
     * Whether both items stand for the same track: same type and same uri.
     */
    public boolean isSameAs(AudioItem item) {
        // Title, description and tags are ignored, so two items with the same uri and type but
        // different titles count as the same.
        return item != null && streamInfo == item.streamInfo &&
                (uri == null ? item.uri == null : uri.equals(item.uri));
    }

    public boolean isAsset() {
        return streamInfo == TrackType.ASSET;
    }

    /**
     * Only finite files at a URL can be downloaded to the offline cache.
     */
    public boolean isDownloadable() {
        return streamInfo == TrackType.FILE;
    }

    /**
     * Whether the uri is a URL someone else can open (a file or a stream on the web).
     */
    public boolean isShareableUrl() {
        return streamInfo != TrackType.ASSET && uri != null &&
                (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Strings in a Parcel carry no names, so this write order must match the read order in
        // CREATOR exactly.
        out.writeString(uri);
        // The type is written by name() and read back with valueOf, so streamInfo must not be
        // null.
        out.writeString(streamInfo.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take uri, type, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString());
            // The tags follow in the order they were written. Any of them may be null, since
            // writeString accepts null.
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
