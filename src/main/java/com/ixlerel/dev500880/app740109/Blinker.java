package com.ixlerel.dev500880.app740109;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). Starting a
 * running blinker or stopping a stopped one changes nothing.
 */
public class Blinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
