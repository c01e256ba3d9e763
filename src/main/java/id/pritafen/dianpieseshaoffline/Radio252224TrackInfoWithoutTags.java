/*
 * Runnable that shows the track-info dialog for item without reading any tags. It closes the
 * waiting dialog and stops the spinner, sets title and description from item, empties artist,
 * album, year and shoutcast, and then shows the dialog.
 */
package id.pritafen.dianpieseshaoffline;

final class Radio252224TrackInfoWithoutTags
implements Runnable {
    final Radio252224 radio;
    final AudioItem item;

    Radio252224TrackInfoWithoutTags(Radio252224 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio252224.DIALOG_WAITING_TRACK_INFO);
        this.radio.stopRefreshSpinner();
        // The views are reset before the fields are assigned, so the update below draws only this
        // track's values.
        this.radio.resetTrackInfoViews();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio252224.DIALOG_TRACK_INFO);
    }
}
