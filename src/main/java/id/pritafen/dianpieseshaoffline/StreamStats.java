/*
 * Immutable value that StreamStatsFetcher builds from one stats page. A single shared all-zero
 * instance stands for no stats. Because screens test identity, a page whose figures are all zero
 * still gives a distinct object and counts as real stats.
 */
package id.pritafen.dianpieseshaoffline;

/**
 * A live stream's stats as its server's SHOUTcast-style stats page (7.html) gives them.
 * empty() stands for "no stats"; the screens compare with it by reference.
 */
final class StreamStats {

    /**
     * Only empty() hands this out. new StreamStats(0, 0, 0, 0, 0, 0, "") would be a different
     * object and fail the reference test.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    /** Listeners connected now. */
    final int currentListeners;
    /** 1 while the server has a source on the air, 0 otherwise. */
    final int streamStatus;
    /** The most listeners connected at once. */
    final int peakListeners;
    /** The most listeners the server lets in. */
    final int maxListeners;
    /** Listeners connected now, counting each address once. */
    final int uniqueListeners;
    /** Bitrate in kbit/s. */
    final int bitrate;

    private final String songTitle;

    StreamStats(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static StreamStats empty() {
        return EMPTY;
    }

    /** The title of the song on the air; empty when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
