/*
 * IntentService that loads one cache file per request and reports the outcome through
 * LocalBroadcastManager, so only receivers in this process hear it. The loaded map is registered
 * with AudioCacheService.putCache before the broadcast. A receiver of LOADED can therefore already
 * fetch the map with getCache.
 */
package id.pritafen.dianpieseshaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME (in the files directory) into an AudioCacheMap and registers it
 * with AudioCacheService.putCache before broadcasting LOADED; a missing file gives FILE_NOT_FOUND,
 * an unreadable one ERROR. Each broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The result word (LOADED, FILE_NOT_FOUND or ERROR) is appended to this to form the broadcast
     * action.
     */
    private static final String BROADCAST = "id.pritafen.dianpieseshaoffline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME");
        String result;
        try {
            // getFileStreamPath resolves the name inside the app's private files directory.
            AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename));
            AudioCacheService.putCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent resultIntent = new Intent(BROADCAST + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME", filename);
        // The flag is passed through unchanged (false when absent), so the receiver of the
        // broadcast can decide what to do with the loaded map.
        resultIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("id.pritafen.dianpieseshaoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
