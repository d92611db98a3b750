// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.exception;

/**
 * A failure of the flow engine or of a flow it runs.
 */
public class BroadwayException extends Exception {

    public BroadwayException(String message) {
        super(message);
    }

    public BroadwayException(Throwable cause) {
        super(cause);
    }

    public BroadwayException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns t itself when it already is a BroadwayException, otherwise wraps it.
     */
    public static BroadwayException wrap(Throwable t) {
        return t instanceof BroadwayException be ? be : new BroadwayException(t);
    }
}
