package id.pritafen.dianpieseshaoffline;

import android.widget.Toast;

final class Audio437679$19 implements Runnable {
    final Audio437679 outer;

    Audio437679$19(Audio437679 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3, as the other completion paths do, before the failure toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
