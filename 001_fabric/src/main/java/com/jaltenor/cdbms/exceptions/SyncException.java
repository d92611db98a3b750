/*
 * Holds a sync failure; the log-entry constructors take the entry's exception as cause and keep
 * the entry, and a null entry leaves both cause and entry null.
 */
package com.jaltenor.cdbms.exceptions;

import com.jaltenor.cdbms.shared.logging.LogEntry;

/**
 * A failure while syncing an instance from its sources.
 */
public class SyncException extends CdbmsException {

    public SyncException(String message) {
        super(message);
    }

    public SyncException(String message, LogEntry logEntry) {
        super(message, logEntry == null ? null : logEntry.getException(), null, logEntry);
    }

    /**
     * Protected, so only subclasses attach an error code.
     */
    protected SyncException(String message, LogEntry logEntry, ErrorCodes errCode) {
        super(message, logEntry == null ? null : logEntry.getException(), errCode, logEntry);
    }
}
