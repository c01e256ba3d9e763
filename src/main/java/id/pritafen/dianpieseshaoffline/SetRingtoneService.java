/*
 * An IntentService worker thread handles one intent at a time. The intent's extras name the item,
 * the asset folder and the sound type. copyToSharedFolder writes the audio into a public folder,
 * reading it through open(). register makes a MediaStore row, and that row's uri becomes the
 * default for the type. Any failure along the way, or a missing item or uri, turns into the ERROR
 * broadcast instead of RINGTONE_SET.
 */
package id.pritafen.dianpieseshaoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track's audio (an asset
 * in AUDIO_FOLDER, the file kept in the offline cache, or the file at its URL) is copied to the
 * shared Ringtones, Notifications or Alarms folder, registered in MediaStore as that kind of
 * sound and made the default. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    /**
     * The first three are extra keys: an AudioItem parcel, an asset folder string, and a
     * RingtoneManager TYPE_ constant. The last two are the broadcast actions.
     */
    public static final String AUDIO_ITEM = "id.pritafen.dianpieseshaoffline.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "id.pritafen.dianpieseshaoffline.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "id.pritafen.dianpieseshaoffline.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "id.pritafen.dianpieseshaoffline.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "id.pritafen.dianpieseshaoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the service is restarted; then every value falls back and
        // the result is ERROR.
        AudioItem item = intent != null ? intent.getParcelableExtra(AUDIO_ITEM) : null;
        String folder = intent != null ? intent.getStringExtra(AUDIO_FOLDER) : null;
        int type = intent != null ? intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE) : RingtoneManager.TYPE_RINGTONE;

        Uri uri = null;
        // An empty or missing uri skips all file and MediaStore work.
        if (item != null && item.uri != null && item.uri.length() > 0) {
            try {
                File file = copyToSharedFolder(item, folder, type);
                uri = register(file, item, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                }
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
                uri = null;
            }
        }

        Intent result = new Intent(uri != null ? RINGTONE_SET : ERROR);
        // An intent filter must list every category of the intent, so receivers need
        // CATEGORY_DEFAULT in their filter to get this.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The shared folder for a sound type.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // Any other type, such as TYPE_ALL, lands in the Ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies the item's audio into the folder of its sound type, under the last segment of its uri.
     */
    private File copyToSharedFolder(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }

        // For example, a uri ending in /songs/track01.mp3 gives track01.mp3. A file of that name
        // already in the folder is overwritten, because FileOutputStream truncates it.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            // A uri with no path segments falls back to the title plus .mp3.
            name = item.title + ".mp3";
        }
        File file = new File(directory, name);

        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output is closed before the input, and the input is closed even when opening
                // the output fails.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Opens the asset (inside folder when one is given), else the copy kept in the offline cache,
     * else the URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder audio and uri a.mp3 give the asset path audio/a.mp3; with no folder, the uri
            // is the asset path.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }

        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.SHARED_CACHE_FILE);
        // The cached copy is used only when the cache marks it downloaded and the file really
        // exists; otherwise it falls through to the network.
        if (cache != null && cache.isDownloaded(item.uri)) {
            File cached = new File(cache.getFilePath(item.uri));
            if (cached.isFile()) {
                return new FileInputStream(cached);
            }
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Registers file in MediaStore as a sound of the given type, replacing an earlier entry for
     * the same path, and returns the new entry's uri (null when MediaStore refused it).
     */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        // An unknown or missing extension leaves mimeType null, which becomes audio/mpeg below.
        String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // For the three known types exactly one of these flags is true. For any other type all
        // three are false, even though the file sits in Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // MediaStore picks the internal or external audio table from the path, so delete and
        // insert work on the same table.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // The earlier row for this path is deleted first, so setting the same file twice leaves a
        // single entry.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(contentUri, values);
    }
}
