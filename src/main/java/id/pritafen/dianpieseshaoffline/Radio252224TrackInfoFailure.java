package id.pritafen.dianpieseshaoffline;

import android.widget.Toast;

final class Radio252224$18
implements Runnable {
    final Radio252224 radio;

    Radio252224$18(Radio252224 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is closed first, so it does not stay open
        // behind the message.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
