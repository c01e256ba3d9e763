package id.pritafen.dianpieseshaoffline;

/**
 * Listener of AssetInfoTask and StreamInfoTask (Radio252224). Exactly one method is called.
 */
interface ReaderListener {

    /** The file could not be opened or is not in a format that can be read. */
    void onMediaFormatException(TrackInfoTask task, String message);

    /** The tags were read but closing the file failed. */
    void onCloseException(TrackInfoTask task, String message);

    /** The file was read but has no tags. */
    void onBadContent(TrackInfoTask task, String message);

    /** The file's tags; description is its genre tag. A tag the file lacks is "". */
    void onTrackInfo(TrackInfoTask task, String title, String album, String artist, String year, String description);
}
