package com.jaltenor.cdbms.batchProcess.local;

import com.jaltenor.cdbms.batchProcess.ProcessItemResult;
import com.jaltenor.cdbms.commonArea.RefSyncSessionState;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * Runs this node's share of batch processes: keeps the local batch executions, runs their entity
 * buckets on worker threads and hands back their results.
 */
public class LocalBatchProcessManager {
    public static final LocalBatchProcessManager instance = new LocalBatchProcessManager();

    private LocalBatchProcessManager() {
    }

    /**
     * The batch execution known to this node, or null.
     */
    public LocalBatchProcess getLocalBatchProcess(String batchProcessExecutionId) {
        throw new UnsupportedOperationException("gap");
    }

    public void startLocalBatchProcess(Connection connection, RefSyncSessionState refSyncSessionState, String luName,
                                       String batchProcessExecutionId, String fabricCommand) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Queues a bucket of entities: the worker is built from the bucket's result records.
     */
    public void processEntityAsync(Function<List<ProcessItemResult>, Runnable> worker, String batchProcessExecutionId, List<String> entityIds) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Blocks until at least one entity of the execution completes.
     */
    public void waitForAnyCompletion(String batchProcessExecutionId) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Takes the completed results of the execution.
     */
    public List<ProcessItemResult> getBatchProcessResults(String batchProcessExecutionId) {
        throw new UnsupportedOperationException("gap");
    }

    public Collection<ProcessItemResult> getBatchProcessItemsInWork() {
        throw new UnsupportedOperationException("gap");
    }
}
