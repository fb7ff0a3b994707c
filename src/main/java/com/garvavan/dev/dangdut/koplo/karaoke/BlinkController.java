/*
 * Runs a caller's Runnable in a loop that reposts itself on the main looper; the running flag and
 * removeCallbacks together end the loop.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks a paused view: after start() the task runs on the main thread every half second, until
 * stop() ends the ticks.
 */
public class BlinkController
{
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Checked by each tick, so a stop() called from inside the task also prevents the repost.
     */
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (running)
            {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        // A second start while running is ignored; otherwise a second chain of ticks would run the
        // task twice as often.
        if (!running)
        {
            running = true;
            // The first tick runs at once rather than after half a second.
            handler.post(tick);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
