package com.jaltenor.cdbms.shared;

/**
 * A flag that one thread raises to ask long-running work on another thread to stop.
 */
public class CancellationToken {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
