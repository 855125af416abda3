/*
 * Repeats a caller's step on the main looper. start posts the tick after 500 ms, and each tick
 * runs the step and posts itself again while running is set. stop clears the flag and removes any
 * pending tick.
 */
package com.mivorio.dev842139.app956582;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a screen's blink step on the main thread every half second between start and stop.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // If the step itself calls stop, the repost below still happens; this check makes that
            // last tick end without running the step again.
            if (running) {
                step.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(final Runnable step) {
        this.step = step;
    }

    /** Starts blinking; a running timer keeps its rhythm. */
    public void start() {
        // The first step runs a full interval after start, not at once, and a second start posts
        // no second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
