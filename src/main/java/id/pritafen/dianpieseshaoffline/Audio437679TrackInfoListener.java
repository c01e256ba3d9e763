/*
 * Receives the tag lookup result for one track of an Audio437679 screen, copies it into the
 * screen's trackInfo fields and then opens the track-info dialog.
 */
package id.pritafen.dianpieseshaoffline;

final class Audio437679TrackInfoListener implements TrackInfoCallback {
    final Audio437679 outer;
    final AudioItem item;

    Audio437679TrackInfoListener(Audio437679 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Both progress indicators are stopped before any field changes.
        this.outer.removeDialog(Audio437679.DIALOG_GETTING_TRACK_INFO);
        this.outer.stopRefreshSpinner();
        // Title and description always come from the item. A null trackInfo leaves artist, album
        // and year empty rather than null.
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // Always cleared for this item, whether or not trackInfo was found.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // This runs only after every trackInfo field has been assigned, so the views show this
        // item's values and not the previous track's.
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.resetTrackInfoViews();
        this.outer.showDialog(Audio437679.DIALOG_TRACK_INFO);
    }
}
