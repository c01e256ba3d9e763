/*
 * Runnable for a track whose tags are not read at all. It shows the track-info dialog with only
 * the item's title and description, and every tag field blanked.
 */
package id.pritafen.dianpieseshaoffline;

final class Audio437679TrackInfoWithoutTags implements Runnable {
    final Audio437679 outer;
    final AudioItem item;

    Audio437679TrackInfoWithoutTags(Audio437679 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio437679.DIALOG_GETTING_TRACK_INFO);
        this.outer.stopRefreshSpinner();
        // Here the views are reset before the fields are set and updated, the reverse of the order
        // in Audio437679TrackInfoListener.
        this.outer.resetTrackInfoViews();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio437679.DIALOG_TRACK_INFO);
    }
}
