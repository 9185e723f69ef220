/*
 * A stopwatch on SystemClock.uptimeMillis: elapsed holds the stopped total, and the running span
 * is added only while startedAt is set.
 */
package com.qualafen.solitaire;

import android.os.SystemClock;

/**
 * Counts the play time, in milliseconds, while it runs.
 */
public class GameTimer {
    private long elapsed;
    // When the timer was started, or -1 while it is stopped.
    private long startedAt = -1;

    public void start() {
        // A second start while the timer runs keeps the first start time.
        if (startedAt < 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    public void stop() {
        elapsed = getElapsedTime();
        startedAt = -1;
    }

    public long getElapsedTime() {
        return startedAt < 0 ? elapsed : elapsed + SystemClock.uptimeMillis() - startedAt;
    }

    // Stops the timer at the given time.
    public void reset(long time) {
        elapsed = time;
        startedAt = -1;
    }
}
