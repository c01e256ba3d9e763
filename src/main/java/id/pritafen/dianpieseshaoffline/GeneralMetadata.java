package id.pritafen.dianpieseshaoffline;

/**
 * The first argument of MusicInfoDisplayer.Callback.setMetadata, which Radio252223 does not read;
 * everything it shows comes in MusicMetadata.
 */
final class GeneralMetadata {
}
