/*
 * onStartCommand runs on the main thread and queues each request on a single worker thread, so
 * downloads never overlap. The waiting list and cancelled set are shared by both threads. A
 * request's URI stays in waiting from onStartCommand until its task ends and a main-thread post
 * removes it. When waiting empties, the service stops itself. Cancelling is cooperative: the
 * cancelled set is checked before connecting and before each buffer read.
 */
package id.pritafen.dianpieseshaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time in the order received. The file
 * is written under TO_PATH + ".part" and renamed when complete. A response whose Content-Type is in
 * UNACCEPTABLE_MIME_TYPES (e.g. an HTML error page) is refused. Results are local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carrying every extra of the request. The
 * CANCEL action stops the running download of FROM_URI or drops it from the queue.
 */
public class FileDownloader extends Service {

    /**
     * Request extras are read, and result extras written, under this prefix: FROM_URI, TO_PATH,
     * ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES, ERROR_MESSAGE, PROGRESS_BYTES, TOTAL_BYTES.
     */
    private static final String EXTRA = "id.pritafen.dianpieseshaoffline.extra.";
    /**
     * A result name is appended to this prefix to form the broadcast action.
     */
    private static final String BROADCAST = "id.pritafen.dianpieseshaoffline.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "id.pritafen.dianpieseshaoffline.FileDownloader.action.CANCEL";
    /**
     * PROGRESS is sent at most this often.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * One thread, so requests run strictly in arrival order.
     */
    private ExecutorService executor;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * URIs queued or downloading (one element per request).
     */
    private final List<String> waiting = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A cancel adds its URI here, and download removes it when it reports CANCELLED. One cancel
     * therefore ends one request, and duplicates cannot pile up.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * stopSelf with the most recent start id received.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        // Both cancel and download requests name their download by FROM_URI.
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");

        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (waiting.contains(uri)) {
                // The download stops at its next read, or is skipped when its turn comes.
                cancelled.add(uri);
            } else {
                // Nothing to stop: the download is reported cancelled at once.
                send("CANCELLED", intent, null);
                stopIfIdle();
            }
        } else {
            // The URI is added before the task is queued, so a cancel arriving meanwhile finds it.
            waiting.add(uri);
            executor.execute(() -> {
                download(intent);
                // Removal and the idle check run on the main thread, in order with onStartCommand.
                // A request added in the meantime is already in waiting when the check runs.
                handler.post(() -> {
                    waiting.remove(uri);
                    stopIfIdle();
                });
            });
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Marking every waiting URI cancelled ends the running loop. shutdown still runs the
        // queued tasks, and each one then reports CANCELLED.
        cancelled.addAll(waiting);
        executor.shutdown();
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (waiting.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    /**
     * Sends a result with all extras of the request and the given ones.
     */
    private void send(String result, Intent request, Intent extras) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are put first, so result extras with the same key win.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        send("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void download(Intent request) {
        final String uri = request.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // A download cancelled while queued is reported without any connection.
        if (cancelled.remove(uri)) {
            send("CANCELLED", request, null);
            return;
        }

        // Data is written to the .part file, so a partial download never appears under TO_PATH.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // A connect or read timeout throws an IOException and ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // This sends the request. A 404 becomes the error "HTTP 404 Not Found" (or whatever
            // message the server sends).
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            String type = connection.getContentType();
            if (type != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg". Matching is exact, so list entries
                // must be lower case without parameters.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(type)) {
                    throw new IOException("Unacceptable content type " + type);
                }
            }

            // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();
            send("DOWNLOADING", request, null);

            long bytes = 0;
            // Starting at 0, the first read normally sends PROGRESS at once, since elapsedRealtime
            // counts from boot.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                // The loop ends at end of stream, when read returns -1, or when the URI is
                // cancelled.
                while (!cancelled.contains(uri) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.elapsedRealtime();
                    // With a read every 100 ms, PROGRESS goes out on about every fifth read.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        send("PROGRESS", request, new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                // Both streams are closed even when a read or write throws.
                out.close();
                in.close();
            }

            // A cancel during the loop deletes the partial file.
            if (cancelled.remove(uri)) {
                part.delete();
                send("CANCELLED", request, null);
            } else if (part.renameTo(new File(toPath))) {
                send("DOWNLOADED", request, null);
            } else {
                // A failed rename ends in the catch, which deletes the .part file and reports
                // ERROR.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            // If a cancel arrived during the failure, CANCELLED is reported instead of ERROR.
            if (cancelled.remove(uri)) {
                send("CANCELLED", request, null);
            } else {
                // Exceptions without a message are described by toString.
                sendError(request, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
