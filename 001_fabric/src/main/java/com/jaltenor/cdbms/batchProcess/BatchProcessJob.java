package com.jaltenor.cdbms.batchProcess;

import com.jaltenor.cdbms.jobs.JobExecutor;
import com.jaltenor.cdbms.jobs.Job;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.util.Map;

/**
 * The BATCH_JOB of the scheduler: runs the async batch named by its argument "bid" with the
 * batch's stored arguments, on an internal session of the batch's owner loaded with the batch's
 * session scope. Stopping the job pauses the batch; a stop of the scheduler (the server's stop)
 * leaves it as it is, so its job runs it on at the next start.
 */
public class BatchProcessJob extends Job {
    private volatile String batchProcessId;

    public BatchProcessJob(String name, Map<String, String> args) {
        super(name);
    }

    @Override
    protected Object process(Map<String, String> args) throws Exception {
        batchProcessId = args.get("bid");
        InternalDbResult.InternalDbRow row = batchProcessId == null ? null : BatchProcessAPI.dao().getBatchProcess(batchProcessId);
        if (row == null) {
            JobExecutor.failJob(new IllegalArgumentException(String.format("Batch process with id '%s' was not found", batchProcessId)), JobExecutor.FailAnd.noRetry);
        }
        Map<String, String> batchArgs = BatchProcessAPI.args(row);
        try (Session session = createSession(batchArgs.get("session_scope"), row.getString("owner"))) {
            BatchProcessStatisticsCollector stats = BatchProcessAPI.startBatchProcess(session.unwrap(FabricSession.class), batchArgs);
            if (stats == null) {
                return null;
            }
            BatchProcessStatisticsSnapshot s = stats.getSnapShot();
            return String.format("%s succeeded, %s failed of %s", s.getSucceeded(), s.getFailed(), s.getTotal());
        }
    }

    /**
     * Pauses the batch, which stops its units; BATCH_RETRY resumes it. When the scheduler stops,
     * the units stop and the batch keeps its status.
     */
    @Override
    public void quit() {
        String bid = batchProcessId;
        if (bid != null && JobExecutor.isStopping()) {
            BatchProcessAPI.stop(bid);
        } else if (bid != null) {
            BatchProcessAPI.pauseBatchProcess(bid, null);
        }
    }
}
