/*
 * Keeps one self-reposting Runnable on a main-looper Handler: each run calls task and queues the
 * next run INTERVAL_MS later, whatever thread started it.
 */
package id.pritafen.dianpieseshaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread at once and then every INTERVAL_MS until stop() (used to
 * blink the time while paused). start() while running restarts the cycle.
 */
public class RepeatingTask {

    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public RepeatingTask(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing first keeps a single chain; without it, a second start() would call task twice
        // per interval.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        // Drops the queued next run, so task is not called again until start().
        handler.removeCallbacks(loop);
    }
}
