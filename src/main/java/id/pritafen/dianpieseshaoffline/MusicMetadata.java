/*
 * Copies a TrackInfo's artist, album and year into fixed fields, and keeps its title as the
 * description, which is read only through getDescription.
 */
package id.pritafen.dianpieseshaoffline;

/**
 * A track's tags for MusicInfoDisplayer.Callback (Radio252223); a tag the file lacks is "".
 */
final class MusicMetadata {

    final String artist;
    final String album;
    final String year;

    private final String description;

    MusicMetadata(TrackInfo info) {
        this.artist = info.artist;
        this.album = info.album;
        this.year = info.year;
        this.description = info.title;
    }

    /** The title the file's tags give, shown under the playlist's title for the track. */
    String getDescription() {
        return description;
    }
}
