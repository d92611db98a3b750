// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.actors.builtin;

import com.jaltenor.broadway.model.Context;

/**
 * Abortable sleep for actors.
 */
public class Sleep {
    private static final long STEP_MS = 100;

    /**
     * Sleeps for millis, returning early once the flow of the context is aborted.
     */
    public static void sleep(long millis, Context context) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0 && (context == null || !context.isAborted())) {
            Thread.sleep(Math.min(left, STEP_MS));
        }
    }
}
