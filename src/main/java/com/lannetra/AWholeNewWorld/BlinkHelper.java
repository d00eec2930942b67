/*
 * Repeats a task on the main thread every 500 ms: each tick runs the task and then reposts itself.
 * start() clears any pending tick before queuing one at once, so calling it twice never doubles
 * the rate, and stop() removes the pending tick.
 */
package com.lannetra.AWholeNewWorld;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread, from start() until stop(): the paused time blinks. */
public class BlinkHelper {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHelper(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
