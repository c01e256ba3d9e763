/*
 * One callback, passed the changed entry's uri and its state after the change.
 */
package id.pritafen.dianpieseshaoffline;

/**
 * Told by an AudioCacheMap whenever the state or resume position of one of its entries changes.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
