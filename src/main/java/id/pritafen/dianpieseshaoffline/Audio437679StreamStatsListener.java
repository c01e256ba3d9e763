/*
 * StreamStatsFetcher callback bound to one Audio437679 screen and one track. Stats go to the
 * screen's showTrackInfo for that track, and some failures leave their HTML in the screen's
 * lastBadHtml field.
 */
package id.pritafen.dianpieseshaoffline;

final class Audio437679StreamStatsListener implements StreamStatsFetcher.DownloadListener {
    final Audio437679 outer;
    final AudioItem item;

    Audio437679StreamStatsListener(Audio437679 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStats(StreamStats stats) {
        this.outer.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onFailure(String html, int code) {
        // Only ERROR_BAD_NUMBER and ERROR_NO_STATS keep the returned HTML; any other failure code is
        // ignored.
        if (code == StreamStatsFetcher.ERROR_BAD_NUMBER || code == StreamStatsFetcher.ERROR_NO_STATS) {
            this.outer.lastBadHtml = html;
        }

    }
}
