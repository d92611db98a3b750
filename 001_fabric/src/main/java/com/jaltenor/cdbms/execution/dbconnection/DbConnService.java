package com.jaltenor.cdbms.execution.dbconnection;

import com.jaltenor.cdbms.execution.ExecutionService;
import com.jaltenor.cdbms.execution.SyncExecutionOptions;

import java.util.function.Supplier;

/**
 * The source-database connection service of a sync: connections to interfaces, limited by the
 * time the sync has left.
 */
public class DbConnService implements ExecutionService {

    private final SyncExecutionOptions options;
    private final Supplier<Integer> remainingSeconds;

    public DbConnService(SyncExecutionOptions options, Supplier<Integer> remainingSeconds) {
        this.options = options;
        this.remainingSeconds = remainingSeconds;
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("gap");
    }
}
