package com.talmebex.music.smratdev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread while running is set. The owner starts it by
 * posting runnable and setting running, and stops it by removing runnable's callbacks.
 */
final class Blinker {

    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long delayMillis = 500;

    Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
