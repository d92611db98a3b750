package com.jaltenor.fabric.task;

/**
 * Thrown when work stops because its task was aborted.
 */
public class FabricAbortException extends RuntimeException {
    public FabricAbortException(String message) {
        super(message);
    }
}
