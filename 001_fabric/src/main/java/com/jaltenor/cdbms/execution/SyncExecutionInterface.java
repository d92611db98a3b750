package com.jaltenor.cdbms.execution;

import com.jaltenor.cdbms.shared.logging.LogEntry;

/**
 * The sync service of a sync execution, as seen by the code that populates tables.
 */
public interface SyncExecutionInterface extends ExecutionService {

    /** Adds the LU, instance and current object of the sync to a log entry. */
    LogEntry enrichLogEntry(LogEntry entry);

    void setAppliedIncSync(boolean applied);
}
