/*
 * Asset-backed MusicInfoDisplayer. It points the retriever at the part of the package file that an
 * AssetFileDescriptor describes, and closes the descriptor when done. Each constructor fills
 * exactly one of the superclass's three listener slots and passes null for the other two.
 */
package id.pritafen.dianpieseshaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset; execute it with the asset's AssetFileDescriptor, which it closes.
 * The outcome reaches each kind of listener as MusicInfoDisplayer describes.
 */
final class AssetInfoTask extends MusicInfoDisplayer<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoCallback listener) {
        super(listener, null, null);
    }

    AssetInfoTask(MusicInfoDisplayer.Callback listener) {
        super(null, listener, null);
    }

    AssetInfoTask(ReaderListener listener) {
        super(null, null, listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        // The offset and length are needed because an asset's descriptor refers to the whole
        // package file, not to the asset alone.
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    @Override
    void close(AssetFileDescriptor asset) throws IOException {
        asset.close();
    }
}
