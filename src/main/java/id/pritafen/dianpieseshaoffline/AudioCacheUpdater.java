/*
 * IntentService that records a finished download in a cache file. It uses the in-memory map for
 * the file, or else loads the file, or else starts an empty map. It then marks the entry, saves
 * the file and broadcasts the result locally. Like AudioCacheSaver, it runs in the foreground from
 * creation.
 */
package id.pritafen.dianpieseshaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file itself) and saves that file. Broadcasts SAVED or ERROR
 * with every extra of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Prefix of every extra name this service reads.
     */
    private static final String EXTRA = "id.pritafen.dianpieseshaoffline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!"id.pritafen.dianpieseshaoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        final File file = getFileStreamPath(filename);
        String result;
        try {
            // The registered map is preferred, so the change reaches the copy other code is
            // already using and not only the file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }

            // Only the last path segment is stored, because the map keeps names relative to its
            // own directory. For example, ".../audio_cache/x_track.mp3" is stored as
            // "x_track.mp3".
            map.setPath(key, new File(path).getName());
            map.setDownloaded(key, true);
            // setState comes last, so a statusListener already sees the entry's file name and
            // downloaded flag when the change is reported.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The file is saved even when the map was already registered, so the downloaded flag
            // survives a process restart.
            map.save(file);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent resultIntent = new Intent("id.pritafen.dianpieseshaoffline.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied back, so the receiver gets them without this
        // service reading the ones it does not use.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
