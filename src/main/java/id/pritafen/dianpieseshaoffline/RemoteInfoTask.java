/*
 * Runs StreamStatsFetcher on AsyncTask's background thread and catches its outcome in a one-slot
 * array and two fields. Then, on the main thread, it reports to the listener the constructor set.
 * Each public constructor fills exactly one of the three listener slots and leaves the other two
 * null, so in onPostExecute only the matching block runs.
 */
package id.pritafen.dianpieseshaoffline;

/**
 * Fetches a live stream's stats (see StreamStatsFetcher); execute it with the stream's URL. Each
 * screen passes its own kind of listener, and each gets the same outcome:
 * <ul>
 * <li>StreamStatsFetcher.DownloadListener: onStats, or onFailure with the page and its code;</li>
 * <li>TrackInfoTask.Callback: onStatsReceived, onBadHtml for a page without stats (codes -1, -3),
 * onRequestError otherwise;</li>
 * <li>OnTaskResultListener: onTaskResult with the stats, or with StreamStats.empty() when there
 * are none.</li>
 * </ul>
 */
final class RemoteInfoTask extends TrackInfoTask<String, StreamStats> {

    /**
     * Listener of Radio252224.
     */
    interface OnTaskResultListener {

        /** remoteInfo is StreamStats.empty() when the stats could not be had. */
        void onTaskResult(RemoteInfoTask task, StreamStats remoteInfo);
    }

    private final StreamStatsFetcher.DownloadListener downloadListener;
    private final TrackInfoTask.Callback callback;
    private final OnTaskResultListener resultListener;

    private String failedHtml;
    private int failureCode;

    RemoteInfoTask(StreamStatsFetcher.DownloadListener listener) {
        this(listener, null, null);
    }

    RemoteInfoTask(TrackInfoTask.Callback callback) {
        this(null, callback, null);
    }

    RemoteInfoTask(OnTaskResultListener listener) {
        this(null, null, listener);
    }

    private RemoteInfoTask(StreamStatsFetcher.DownloadListener downloadListener, TrackInfoTask.Callback callback,
                           OnTaskResultListener resultListener) {
        this.downloadListener = downloadListener;
        this.callback = callback;
        this.resultListener = resultListener;
    }

    @Override
    protected StreamStats doInBackground(String... urls) {
        // A one-element array because the anonymous listener cannot assign a local variable. It
        // stays null unless onStats was called, and that is how onPostExecute tells success from
        // failure.
        final StreamStats[] result = new StreamStats[1];
        StreamStatsFetcher.fetch(urls[0], new StreamStatsFetcher.DownloadListener() {
            @Override
            public void onStats(StreamStats stats) {
                result[0] = stats;
            }

            @Override
            public void onFailure(String html, int code) {
                // These are fields, not locals, so onPostExecute can read them; AsyncTask makes
                // what doInBackground wrote visible in onPostExecute.
                failedHtml = html;
                failureCode = code;
            }
        });
        return result[0];
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (downloadListener != null) {
            if (stats != null) {
                downloadListener.onStats(stats);
            } else {
                downloadListener.onFailure(failedHtml, failureCode);
            }
        }

        if (callback != null) {
            if (stats != null) {
                callback.onStatsReceived(stats);
            } else if (failureCode == StreamStatsFetcher.ERROR_NO_STATS
                    || failureCode == StreamStatsFetcher.ERROR_BAD_NUMBER) {
                callback.onBadHtml(failedHtml);
            } else {
                callback.onRequestError();
            }
        }

        if (resultListener != null) {
            // Falls back to the shared empty instance, so a listener can test remoteInfo ==
            // StreamStats.empty().
            resultListener.onTaskResult(this, stats != null ? stats : StreamStats.empty());
        }
    }
}
