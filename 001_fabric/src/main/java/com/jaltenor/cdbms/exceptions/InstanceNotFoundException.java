package com.jaltenor.cdbms.exceptions;

import com.jaltenor.cdbms.shared.logging.LogEntry;

/**
 * The synced instance was not found in its source. The error code tells whether the instance
 * should then be deleted.
 */
public class InstanceNotFoundException extends SyncException {

    public InstanceNotFoundException(LogEntry entry) {
        this(entry, null);
    }

    public InstanceNotFoundException(LogEntry entry, ErrorCodes errCode) {
        super(entry.getMessage(), entry, errCode);
    }
}
