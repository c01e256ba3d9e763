package id.pritafen.dianpieseshaoffline;

final class Audio437679$16 implements StreamStatsFetcher.DownloadListener {
    final Audio437679 outer;
    final AudioItem item;

    Audio437679$16(Audio437679 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStats(StreamStats s) {
        this.outer.showTrackInfo(this.item, s);
    }

    @Override
    public final void onFailure(String html, int i) {
        // Only codes -3 and -1 keep the returned HTML; any other failure code is ignored.
        if (i == -3 || i == -1) {
            this.outer.lastBadHtml = html;
        }

    }
}
