package id.pritafen.dianpieseshaoffline;

final class Radio252224$15
implements StreamStatsFetcher.DownloadListener {
    final Radio252224 radio;
    final AudioItem item;

    Radio252224$15(Radio252224 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStats(StreamStats stats) {
        // Forwards the stats together with the item this listener was created for.
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onFailure(String response, int errorCode) {
        // Keeps the response text for these error codes.
        if (errorCode == -3 || errorCode == -1) {
            // Every other error code is ignored, and lastBadHtml keeps its previous value.
            this.radio.lastBadHtml = response;
        }
    }
}
