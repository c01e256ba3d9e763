package id.pritafen.dianpieseshaoffline;

final class Radio252224$16
implements TrackInfoCallback {
    final Radio252224 radio;
    final AudioItem item;

    Radio252224$16(Radio252224 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before any fields change.
        this.radio.removeDialog(3);
        this.radio.stopRefreshSpinner();
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.resetTrackInfoViews();
        // All fields are assigned before showDialog(2), so the dialog reads this track's values.
        this.radio.showDialog(2);
    }
}
