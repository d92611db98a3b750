package com.jaltenor.cdbms.execution;

/**
 * A service an {@link Execution} offers to the code it runs (connections, sync, map execution).
 * Services are created on demand and closed with the execution.
 */
public interface ExecutionService extends AutoCloseable {

    @Override
    void close();

    /** The kinds of services. */
    enum Service {
        CONN, SYNC, MAP_EXECUTION
    }
}
