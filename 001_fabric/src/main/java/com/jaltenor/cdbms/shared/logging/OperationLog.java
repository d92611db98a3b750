package com.jaltenor.cdbms.shared.logging;

import com.jaltenor.fabric.common.Log;

/**
 * Logs the start and the end of an operation with its duration. The operation counts as failed
 * unless {@link #success()} is called before {@link #close()}.
 */
public class OperationLog implements AutoCloseable {

    private final String description;
    private final Log log;
    private final boolean debug;
    private final long start = System.currentTimeMillis();
    private boolean success;

    public OperationLog(String description, Log log) {
        this(description, log, false);
    }

    /**
     * @param debug when true, start and success are logged at debug level instead of info
     */
    public OperationLog(String description, Log log, boolean debug) {
        this.description = description;
        this.log = log;
        this.debug = debug;
        if (debug) {
            log.debug("{} started", description);
        } else {
            log.info("{} started", description);
        }
    }

    public void success() {
        success = true;
    }

    /**
     * A failure is always logged as a warning.
     */
    @Override
    public void close() {
        long took = System.currentTimeMillis() - start;
        if (!success) {
            log.warn("{} failed after {} ms", description, took);
        } else if (debug) {
            log.debug("{} ended after {} ms", description, took);
        } else {
            log.info("{} ended after {} ms", description, took);
        }
    }
}
