/*
 * IntentService that writes a registered cache map to disk on request. Each intent names a file;
 * the map is looked up in AudioCacheService, saved with AudioCacheMap.save, and the outcome
 * announced by local broadcast. The service runs in the foreground with a notification from its
 * creation. Its static startForeground helper is also used by AudioCacheUpdater.
 */
package id.pritafen.dianpieseshaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCache under FILENAME to that file (in the
 * files directory). Broadcasts SAVED, CANCELLED when no map is registered under the name any more,
 * or ERROR, each with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * SAVED, CANCELLED or ERROR is appended to this to form the broadcast action.
     */
    private static final String BROADCAST = "id.pritafen.dianpieseshaoffline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a cache file writer shows under the given id while it runs in the
     * foreground, on AudioCacheService's channel.
     */
    static void startForeground(Service service, int id) {
        // The channel is matched by its id string. On API 26 and later a channel with that id must
        // exist for the notification to appear.
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going to the foreground in onCreate, before any intent is handled, meets the requirement
        // that a service started as a foreground service call startForeground promptly.
        startForeground(this, R.id.audio_cache_save_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME");
        String result;
        // The map is looked up fresh for each request. If it was removed after the request was
        // queued, nothing is written.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                // This is the same private files directory that AudioCacheLoader reads from.
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent resultIntent = new Intent(BROADCAST + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("id.pritafen.dianpieseshaoffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
