/*
 * Supplies MusicInfoDisplayer with a data source for a file path or network URL. Each constructor
 * fills one of the three listener slots and leaves the other two null.
 */
package id.pritafen.dianpieseshaoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not live; execute it with its http(s) URL or its file path.
 * The outcome reaches each kind of listener as MusicInfoDisplayer describes.
 */
final class StreamInfoTask extends MusicInfoDisplayer<String> {

    StreamInfoTask(TrackInfoCallback listener) {
        super(listener, null, null);
    }

    StreamInfoTask(MusicInfoDisplayer.Callback listener) {
        super(null, listener, null);
    }

    StreamInfoTask(ReaderListener listener) {
        super(null, null, listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }

    @Override
    void close(String uri) {
    }
}
