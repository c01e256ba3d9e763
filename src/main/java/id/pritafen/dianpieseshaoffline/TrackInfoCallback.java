package id.pritafen.dianpieseshaoffline;

/**
 * Listener of AssetInfoTask and StreamInfoTask (Audio437679).
 */
interface TrackInfoCallback {

    /** trackInfo is null when the file could not be read or has no tags. */
    void onTrackInfo(TrackInfo trackInfo);
}
