package com.jaltenor.cdbms.exceptions;

import com.jaltenor.cdbms.shared.logging.LogEntry;

/**
 * Thrown by user code inside a table map to reject the current record.
 */
public class RejectedRecordException extends SyncException {

    public RejectedRecordException(String message, LogEntry entry) {
        super(message, entry);
    }
}
