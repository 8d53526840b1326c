package com.dravabex.diamondplatnumzsongs;

import android.os.Handler;

/**
 * Runs a task every delayMillis while running is set. The owner starts it by posting runnable
 * on handler and setting running, and stops it by removing runnable and clearing running.
 */
public class DelayedRunner {
    final Handler handler = new Handler();
    final Runnable runnable;
    long delayMillis = 500L;
    boolean running;

    public DelayedRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // the next run is queued only while the owner has not stopped the runner
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
