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
        Radio252224.access$5200(this.radio);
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
        Radio252224.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio252224.access$5400(this.radio);
        // All fields are assigned before showDialog(2), so the dialog reads this track's values.
        this.radio.showDialog(2);
    }
}
