/*
 * Plain data holder whose public fields the cache map and the audio service read and write
 * directly. AudioService saves position on pause, stop and completion, and seeks to it when a
 * downloadable track is prepared.
 */
package id.pritafen.dianpieseshaoffline;

/**
 * One entry of the offline cache, kept per URI in an AudioCacheMap.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * True while the downloaded file is kept for offline use.
     */
    public boolean downloaded;
    /**
     * Name of the cached file inside the cache directory ("" before a download was started).
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * Size in bytes, as set by setSize.
     */
    public int size;
    /**
     * Playback position in milliseconds, where a track resumes.
     */
    public int position;

    /**
     * A new entry for a URI that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
