/*
 * Repeats a task on the main looper every 500 ms. start posts the first tick after one interval,
 * each tick runs the task and then reposts itself, and stop clears the flag and removes the
 * pending tick.
 */
package com.mivorio.dev245803.app307233;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(), e.g. to blink the
 * elapsed time while playback is paused.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Keeps start from posting a second tick chain, which would run the task twice per interval.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starting a running timer changes nothing. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
