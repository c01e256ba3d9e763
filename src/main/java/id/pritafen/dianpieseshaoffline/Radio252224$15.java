package id.pritafen.dianpieseshaoffline;

final class Radio252224$15
implements RemoteInfoTask.DownloadListener {
    final Radio252224 radio;
    final AudioItem item;

    Radio252224$15(Radio252224 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatsDownloaded(StreamStats stats) {
        // Forwards the stats together with the item this listener was created for.
        Radio252224.access$3100(this.radio, this.item, stats);
    }

    @Override
    public final void onDownloadError(String response, int errorCode) {
        // Keeps the response text for these error codes.
        if (errorCode == -3 || errorCode == -1) {
            // Every other error code is ignored, and lastBadHtml keeps its previous value.
            this.radio.lastBadHtml = response;
        }
    }
}
