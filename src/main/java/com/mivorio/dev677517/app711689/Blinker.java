/*
 * Repeats the caller's Runnable on the main looper through one self-reposting Runnable, with
 * running as the flag that start and stop share.
 */
package com.mivorio.dev677517.app711689;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread between start() and stop(), e.g. to blink a view.
 * The first tick comes 500 ms after start(). Both methods are for the main thread.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The running check also lets tick itself call stop without the loop posting itself
            // again.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a call while already running changes nothing, so timers never stack. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /** Stops ticking. The tick's last effect stays, e.g. a view left invisible. */
    public void stop() {
        running = false;
        // Removing the queued loop means a stop followed by a start within 500 ms leaves only one
        // loop running.
        handler.removeCallbacks(loop);
    }
}
