/*
 * Operations on cached tracks: state and file queries, download start and cancel, and per-entry
 * setters. All of them take a track URI, except setCurrentFile and mergeCache, which take a cache
 * file name, and getDirectory, which takes nothing.
 */
package id.pritafen.dianpieseshaoffline;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheManager {
    void setCurrentFile(String filename);

    String getDirectory();

    boolean isDownloaded(String uri);

    boolean isInCache(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    CacheItem getCacheItem(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean downloadCache(String uri);

    void cancelDownload(String uri);

    void mergeCache(String filename);

    void setState(String uri, CacheItem.CacheState state);

    void setDownloaded(String uri, boolean downloaded);

    void setSize(String uri, int size);

    void setSizeAndState(String uri, int size, CacheItem.CacheState state);

    boolean deleteCache(String uri);
}
