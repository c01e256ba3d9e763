/*
 * Immutable holder of five tag strings, made only by read() or as the all-empty NO_TAGS constant,
 * since the constructor is private; read() never stores null in a field.
 */
package id.pritafen.dianpieseshaoffline;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as MediaMetadataRetriever reads them; a tag the file lacks is "".
 */
final class TrackInfo {

    /** A track whose file has no tags. */
    static final TrackInfo NO_TAGS = new TrackInfo("", "", "", "", "");

    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    private TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * The tags of the retriever's data source, or null when it has none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // Null only when all five keys are missing. A single present tag is enough: a file with
        // only the title X gives (X, "", "", "", "").
        if (title == null && artist == null && album == null && year == null && genre == null) {
            return null;
        }
        return new TrackInfo(orEmpty(title), orEmpty(artist), orEmpty(album), orEmpty(year), orEmpty(genre));
    }

    /**
     * Maps a missing tag, which extractMetadata returns as null, to "", so callers need no null
     * checks.
     */
    private static String orEmpty(String tag) {
        return tag != null ? tag : "";
    }
}
