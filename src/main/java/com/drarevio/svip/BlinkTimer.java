/*
 * Calls tick on the main thread every intervalMillis while running is true, by reposting one
 * runnable after each tick; stop removes pending posts and clears the flag.
 */
package com.drarevio.svip;

import android.os.Handler;
import android.os.Looper;

class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable blinkRunnable;
    long intervalMillis = 500L;
    boolean running;

    BlinkTimer(final Runnable tick) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        handler.removeCallbacks(blinkRunnable);
        running = false;
    }
}
