package com.jaltenor.cdbms.exceptions;

import com.jaltenor.cdbms.shared.logging.LogEntry;

/**
 * Thrown by user code to reject the whole instance being synced.
 */
public class RejectedEntityException extends SyncException {

    public RejectedEntityException(String message, LogEntry entry) {
        super(message, entry);
    }
}
