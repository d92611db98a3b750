// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.exception;

/**
 * Thrown when a flow run is aborted. A debug abort (stopped from the debugger) keeps the run's
 * recovery point so that it can be resumed.
 */
public class AbortException extends BroadwayException {
    private final boolean debug;

    public AbortException(String message, boolean debug) {
        super(message);
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }
}
