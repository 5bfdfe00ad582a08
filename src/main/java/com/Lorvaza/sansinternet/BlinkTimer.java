/*
 * Each tick runs the task and then posts itself again after PERIOD_MILLIS, so one chain repeats
 * until stop() removes it; the first run comes a full period after start().
 */
package com.Lorvaza.sansinternet;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
final class BlinkTimer
{
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    void start()
    {
        // Dropping a pending tick first keeps a repeated start() from running two chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    void stop()
    {
        handler.removeCallbacks(tick);
    }
}
