package com.mivorio.dev641680.app776916;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, to blink a view, until stopped.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Each tick runs the task, then posts itself again 500 ms later, so blinking goes on
            // until stop removes the posted tick.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing first means a second start restarts the cycle instead of running two at once.
        handler.removeCallbacks(tick);
        // The first tick runs at once, not after a delay.
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
