/*
 * Repeats a task on the Handler of the thread that created it, every interval milliseconds (500 by
 * default), for as long as active stays true.
 */
package com.sylarel.lasersounds;

import android.os.Handler;

/**
 * Runs a runnable every interval while active: post runnable on handler and set active to start,
 * remove it and clear active to stop.
 */
public class Blinker {
    public final Handler handler = new Handler();
    public final Runnable runnable;
    public int interval = 500;
    public boolean active;

    public Blinker(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                // Clearing active ends the chain after the current run. interval is read again
                // before each repost, so a change applies to the next delay.
                if (active) handler.postDelayed(this, interval);
            }
        };
    }
}
