/*
 * Fills Radio252224's track-info fields for item from the tags a TrackInfoCallback delivers, then
 * shows the track-info dialog. Title and description always come from item. Artist, album and year
 * come from info, or are set to "" when info is null. The shoutcast field is always set to "".
 */
package id.pritafen.dianpieseshaoffline;

final class Radio252224TrackInfoListener
implements TrackInfoCallback {
    final Radio252224 radio;
    final AudioItem item;

    Radio252224TrackInfoListener(Radio252224 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The waiting dialog is removed before any fields change.
        this.radio.removeDialog(Radio252224.DIALOG_WAITING_TRACK_INFO);
        this.radio.stopRefreshSpinner();
        // The title is taken from the item, not from info.title, so the list's name is shown even
        // when the file's title tag says something else.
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
        // All fields are assigned before the info dialog is shown, so it reads this track's values.
        this.radio.showDialog(Radio252224.DIALOG_TRACK_INFO);
    }
}
