/*
 * A Runnable that reports a failed track-info lookup on a Radio252224 screen by closing its
 * waiting dialog and showing a long toast; it touches the UI, so it must run on the main thread.
 */
package id.pritafen.dianpieseshaoffline;

import android.widget.Toast;

final class Radio252224TrackInfoFailure
implements Runnable {
    final Radio252224 radio;

    Radio252224TrackInfoFailure(Radio252224 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio252224.DIALOG_WAITING_TRACK_INFO);
        // The waiting dialog is closed first, so it does not stay open behind the message.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
