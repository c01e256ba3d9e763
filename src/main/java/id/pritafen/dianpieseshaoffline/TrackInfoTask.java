package id.pritafen.dianpieseshaoffline;

import android.os.AsyncTask;

/**
 * Base of the tasks behind the track-info dialog: RemoteInfoTask reads a live stream's stats from
 * its server, AssetInfoTask and StreamInfoTask read a file's tags. A screen keeps the running one
 * in trackInfoTask and cancels it when the waiting dialog is cancelled or the screen goes away.
 * Every task calls its listener on the main thread, once it has finished, and not at all when it
 * was cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Listener of RemoteInfoTask for a live stream's stats (Radio252223).
     */
    interface Callback {

        /** The stats page was read. */
        void onStatsReceived(StreamStats stats);

        /** The stats page came back but holds no stats; html is its body. */
        void onBadHtml(String html);

        /** The stats page could not be had: no answer, or an HTTP error. */
        void onRequestError();
    }
}
