package id.pritafen.dianpieseshaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a Playlist. (Only the player states so far; playback follows.)
 */
public class AudioService extends Service {

    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
