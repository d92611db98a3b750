/*
 * Resumes the job of an existing batch process and returns one single-column row with a status
 * message. The checks run in order: the id is not empty, the batch exists, it is not waiting for a
 * job, and it is not cancelled unless ALLOW_CANCELLED is set. The job is then found by the JOB_UID
 * argument, the LU name and the batch id. A running job gets only a message. Any other job has the
 * batch status reset and is resumed through JobsApi with its stored settings.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.batchProcess.BatchProcessAPI;
import com.jaltenor.cdbms.batchProcess.BatchProcessDetails;
import com.jaltenor.cdbms.batchProcess.BatchProcessStatus;
import com.jaltenor.cdbms.batchProcess.BatchProcessUtils;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobStatus;
import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class BatchProcessRetryCommand extends SimpleFabricCommand<CommandDefinition.BATCH_RETRY> {

    private final static Log log = Log.a(BatchProcessRetryCommand.class);

    public BatchProcessRetryCommand() {
        // The result has a single String column named "Result". Every path that does not throw
        // adds exactly one message row to it.
        super("Result", String.class);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.BATCH_RETRY> stmt) throws SQLException {
        final String bId = stmt.first().string(CommandDefinition.BATCH_RETRY.BATCH_ID);
        final boolean allowCancelled = stmt.first().bool(CommandDefinition.BATCH_RETRY.ALLOW_CANCELLED);

        if (Util.isEmpty(bId)) {
            throw new CdbmsException("Batch process id can not be empty");
        }
        BatchProcessDetails bpDetails = new BatchProcessDetails(bId);
        if (!bpDetails.isBatchProcessExists()) {
            throw new CdbmsException(String.format("Batch process with id '%s' was not found", bId));
        }
        if (bpDetails.isWaitingForJob()) {
            throw new SQLException("Batch process is waiting to be taken by a job");
        }
        // valueOf throws IllegalArgumentException when the stored status string does not match a
        // BatchProcessStatus constant.
        BatchProcessStatus status = BatchProcessStatus.valueOf(bpDetails.getBatchProcessStatus());
        // A cancelled batch is refused unless the caller set ALLOW_CANCELLED explicitly.
        if (!allowCancelled && status == BatchProcessStatus.CANCELLED) {
            throw new SQLException("Cannot resume a cancelled batch. Use batch_pause to enable resume");
        }

        String jobName = BatchProcessUtils.jobName(bpDetails.getBatchProcessData().luName);
        String jobUID = bpDetails.getBatchProcessData().args.get("JOB_UID");

        // The job is looked up by the JOB_UID stored in the batch arguments together with the LU
        // name and the batch id. A null result means there is nothing to resume.
        JobEntityWrapper batchProcessJob = BatchProcessUtils.findJob(jobUID, bpDetails.getBatchProcessData().luName, bId);
        if (batchProcessJob == null) {
            throw new CdbmsException(String.format("Batch process id %s was found but can't be resumed", bId));
        }
        List<Object[]> result = new ArrayList<>();
        // The id is stored before the job state is checked, so even when the job is already
        // running, a later batch_pause with no id targets this batch.
        session.scope().put(Options.LATEST_BATCH.name(), bId);

        // A running job is not resumed again. Any running status other than IN_PROCESS is reported
        // as about to start.
        if (batchProcessJob.getEntity().getStatus().isRunning()) {
            if (!batchProcessJob.getEntity().getStatus().equals(JobStatus.IN_PROCESS)) {
                result.add(new Object[]{"Batch process job will start soon"});
            } else {
                // IN_PROCESS
                result.add(new Object[]{"Batch process job is already running"});
            }
        } else { // All `non-running` statuses
            // Set batch process status
            if ( BatchProcessStatus.valueOf(bpDetails.getBatchProcessStatus()).equals(BatchProcessStatus.DONE)) {
                // A DONE batch is moved to RESUME_FAILURES and any other state to
                // GENERATE_IID_LIST. The status is written before the resume call, so it stays
                // changed even if the resume fails.
                BatchProcessAPI.dao().updateBatchProcessStatus(bId, BatchProcessStatus.RESUME_FAILURES.toString());
            } else {
                BatchProcessAPI.dao().updateBatchProcessStatus(bId, BatchProcessStatus.GENERATE_IID_LIST.toString());
            }

            // The resume reuses the found job's uid, affinity and execution interval together with
            // the batch's stored arguments.
            JobsApiResult resumedJobRes = JobsApi.resume(JobEntity.JobType.BATCH_JOB, jobName, batchProcessJob.getEntity().getUid()
                            , bpDetails.getBatchProcessData().args, batchProcessJob.getEntity().getAffinity(),
                            batchProcessJob.getEntity().getExecutionInterval());
            // Only the first job in the resume result is inspected. An empty list is reported as a
            // missing batch.
            if (resumedJobRes.jobs().isEmpty()) {
                result.add(new Object[]{String.format("Batch process with id '%s' was not found", bId)});
            } else if (resumedJobRes.jobs().get(0).getEntity().getStatus().isFailed()) {
                result.add(new Object[]{"Failed to resume batch process (see logs for details)"});
                // The job's error message goes only to the log. The caller sees a generic failure
                // text.
                log.warn("Failed to resume batch process '{}': {}", bId, resumedJobRes.jobs().get(0).getEntity().getErrorMsg());
            } else {
                result.add(new Object[]{"Batch process resumed"});
            }

        }

        return result;
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return EnumSet.of(PermissionActions.BATCH);
    }
}
