package com.obbevik.marshmello;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started, for a blinking view.
 */
public class BlinkController {
    private static final int INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts the ticks; a second start while running changes nothing.
     */
    void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    /**
     * Stops the ticks; the tick does not run again until the next start.
     */
    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
