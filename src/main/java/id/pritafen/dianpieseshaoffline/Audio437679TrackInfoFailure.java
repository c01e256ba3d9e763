/*
 * Runnable that an Audio437679 screen runs when track info cannot be read. It dismisses the
 * loading dialog and shows unable_to_get_track_info as a long toast.
 */
package id.pritafen.dianpieseshaoffline;

import android.widget.Toast;

final class Audio437679TrackInfoFailure implements Runnable {
    final Audio437679 outer;

    Audio437679TrackInfoFailure(Audio437679 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Closes the getting-track-info dialog, as the other completion paths do, before the failure
        // toast.
        this.outer.removeDialog(Audio437679.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
