package com.jaltenor.cdbms.exceptions;

import com.jaltenor.cdbms.shared.logging.LogEntry;

/**
 * Base unchecked exception of the server runtime. It may carry an error code that callers test
 * to pick a recovery path, and the log entry that describes the failure.
 */
public class CdbmsException extends RuntimeException {

    /**
     * Error codes that callers react to.
     */
    public enum ErrorCodes {
        JOB_ALREADY_RUNNING,
        NOT_FOUND_IN_SOURCE_AND_SHOULD_BE_DELETE,
        FAILED_CONNECTING_TO_SOURCE
    }

    private final ErrorCodes errCode;
    private final LogEntry logEntry;

    public CdbmsException(String message) {
        this(message, null, null, null);
    }

    public CdbmsException(String message, Throwable cause) {
        this(message, cause, null, null);
    }

    public CdbmsException(String message, ErrorCodes errCode) {
        this(message, null, errCode, null);
    }

    protected CdbmsException(String message, Throwable cause, ErrorCodes errCode, LogEntry logEntry) {
        super(message, cause);
        this.errCode = errCode;
        this.logEntry = logEntry;
    }

    /**
     * The error code, or null when none was given.
     */
    public ErrorCodes getErrCode() {
        return errCode;
    }

    /**
     * The log entry describing the failure, or null when none was given.
     */
    public LogEntry getLogEntry() {
        return logEntry;
    }
}
