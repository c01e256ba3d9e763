/*
 * Reads one track's tags off the UI thread and reports the outcome to whichever of the three
 * listeners were given; any of them may be null. doInBackground points a new
 * MediaMetadataRetriever at the first source through the subclass's setDataSource and asks
 * TrackInfo.read for the tags. It then always releases the retriever and calls the subclass's
 * close. The first failure met is kept in failure and failureMessage, and onPostExecute, which
 * runs after doInBackground, reads those fields to choose each listener's callback.
 */
package id.pritafen.dianpieseshaoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags through MediaMetadataRetriever and hands them to the listener a screen
 * passed; AssetInfoTask and StreamInfoTask say where the track comes from. Each kind of listener
 * gets the same outcome:
 * <ul>
 * <li>TrackInfoCallback: the tags, or null when there are none or the file failed;</li>
 * <li>Callback: setMetadata (every tag "" when there are none), or handleError with the reason;</li>
 * <li>ReaderListener: onTrackInfo, or onMediaFormatException (unreadable), onBadContent (no tags),
 * onCloseException (closing failed).</li>
 * </ul>
 */
abstract class MusicInfoDisplayer<Source> extends TrackInfoTask<Source, TrackInfo> {

    /**
     * Listener of Radio252223.
     */
    interface Callback {

        void handleError(String message);

        void setMetadata(GeneralMetadata metadata, MusicMetadata musicMetadata);
    }

    /**
     * Codes stored in failure; 0 means nothing has failed yet.
     */
    private static final int UNREADABLE = 1;
    private static final int NO_TAGS = 2;
    private static final int CLOSE_FAILED = 3;

    private final TrackInfoCallback trackInfoCallback;
    private final Callback callback;
    private final ReaderListener readerListener;

    /**
     * Written only through fail while doInBackground runs, and read by onPostExecute afterwards;
     * closeFailed never replaces a code that is already set.
     */
    private int failure;
    private String failureMessage;

    MusicInfoDisplayer(TrackInfoCallback trackInfoCallback, Callback callback, ReaderListener readerListener) {
        this.trackInfoCallback = trackInfoCallback;
        this.callback = callback;
        this.readerListener = readerListener;
    }

    /** Points the retriever at the source; throws (IllegalArgumentException, RuntimeException) when it can't. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source);

    /** Closes what the task was given, if anything. */
    abstract void close(Source source) throws IOException;

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info = null;
        try {
            // Only the first source is used.
            setDataSource(retriever, sources[0]);
            info = TrackInfo.read(retriever);
            if (info == null) {
                fail(NO_TAGS, "No tags in this file");
            }
        } catch (RuntimeException e) {
            fail(UNREADABLE, e.getMessage());
        } finally {
            // Each cleanup step has its own try, so a failed release still lets close run.
            try {
                retriever.release();
            } catch (IOException e) {
                closeFailed(e);
            }
            try {
                close(sources[0]);
            } catch (IOException e) {
                closeFailed(e);
            }
        }
        // Any recorded failure yields null, including a close failure after a good read, so
        // onPostExecute then reports from failure rather than from info.
        return failure == 0 ? info : null;
    }

    /** A failure to close counts only when the reading itself went well. */
    private void closeFailed(IOException e) {
        if (failure == 0) {
            fail(CLOSE_FAILED, e.getMessage());
        }
    }

    private void fail(int failure, String message) {
        this.failure = failure;
        this.failureMessage = message;
    }

    @Override
    protected final void onPostExecute(TrackInfo info) {
        if (trackInfoCallback != null) {
            trackInfoCallback.onTrackInfo(info);
        }

        if (callback != null) {
            if (info != null) {
                callback.setMetadata(new GeneralMetadata(), new MusicMetadata(info));
            } else if (failure == NO_TAGS) {
                // Missing tags are not an error for Callback: it gets metadata built from
                // TrackInfo.NO_TAGS.
                callback.setMetadata(new GeneralMetadata(), new MusicMetadata(TrackInfo.NO_TAGS));
            } else {
                // Reached for UNREADABLE and CLOSE_FAILED.
                callback.handleError(failureMessage);
            }
        }

        if (readerListener != null) {
            if (info != null) {
                readerListener.onTrackInfo(this, info.title, info.album, info.artist, info.year, info.genre);
            } else if (failure == UNREADABLE) {
                readerListener.onMediaFormatException(this, failureMessage);
            } else if (failure == NO_TAGS) {
                readerListener.onBadContent(this, failureMessage);
            } else {
                // Only CLOSE_FAILED can remain here.
                readerListener.onCloseException(this, failureMessage);
            }
        }
    }
}
