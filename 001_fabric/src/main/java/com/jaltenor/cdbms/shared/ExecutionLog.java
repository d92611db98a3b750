package com.jaltenor.cdbms.shared;

import com.jaltenor.cdbms.shared.logging.LogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the log entries of an execution; safe to add to from several threads.
 */
public class ExecutionLog {

    private final List<LogEntry> entries = new ArrayList<>();

    public synchronized void add(LogEntry entry) {
        entries.add(entry);
    }
}
