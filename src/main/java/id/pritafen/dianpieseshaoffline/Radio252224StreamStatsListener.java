/*
 * Receives StreamStatsFetcher results for one AudioItem and passes them to a Radio252224 screen:
 * stats go to showTrackInfo together with that item, and for two error codes the returned page
 * text is kept in the screen's lastBadHtml.
 */
package id.pritafen.dianpieseshaoffline;

final class Radio252224StreamStatsListener
implements StreamStatsFetcher.DownloadListener {
    /**
     * Both are fixed at construction, so every result is tied to the item the fetch was started
     * for.
     */
    final Radio252224 radio;
    final AudioItem item;

    Radio252224StreamStatsListener(Radio252224 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStats(StreamStats stats) {
        // Forwards the stats together with the item this listener was created for.
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        // Keeps the page text for these error codes.
        if (errorCode == StreamStatsFetcher.ERROR_BAD_NUMBER || errorCode == StreamStatsFetcher.ERROR_NO_STATS) {
            // Every other error code is ignored, and lastBadHtml keeps its previous value.
            this.radio.lastBadHtml = html;
        }
    }
}
