package com.garvavan.dev.dangdut.koplo.karaoke;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks a paused view: stop() marks the playback as halted, and from then on the task runs on
 * the main thread every half second; start() marks it as moving again and ends the ticks.
 */
public class BlinkController
{
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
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
        running = false;
        handler.removeCallbacks(tick);
    }

    public void stop()
    {
        if (!running)
        {
            running = true;
            handler.post(tick);
        }
    }
}
