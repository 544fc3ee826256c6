package com.lorlavio.tflow;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread at a steady beat, for a view that blinks (the time while
 * paused). Starting twice keeps one beat; stopping when idle does nothing.
 */
public class BlinkController
{
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            toggle.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkController(Runnable toggle)
    {
        this.toggle = toggle;
    }

    public void start()
    {
        if (running)
            return;
        running = true;
        handler.post(tick);
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
