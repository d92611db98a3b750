/*
 * Restarts a job picked out by type, name and UID through JobsApi, and reports each affected job
 * as a five-column row through the inherited simple result path.
 */
package com.jaltenor.fabric.session.command.job;

import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;

public class RestartJobCommand extends BaseJobCommand<CommandDefinition.RESTART_JOB> {

    @Override
    protected String getFailMessage() {
        // This note is shown only for a job the restart did not apply, when no affinity or error
        // note is present and the job is not WAITING.
        return "Failed to Restart";
    }
    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.RESTART_JOB> statement) {
        StatementParamsFrame<CommandDefinition.RESTART_JOB> params = statement.first();
        // The type is parsed case-insensitively. The requested name and type are passed on, so an
        // empty API result still yields a "Job does not exist" row.
        JobsApiResult res = JobsApi.restart(parseJobType(params.string(CommandDefinition.RESTART_JOB.TYPE)), params.string(CommandDefinition.RESTART_JOB.NAME), params.string(CommandDefinition.RESTART_JOB.UID));
        return parseToList(res, params.string(CommandDefinition.RESTART_JOB.NAME), params.string(CommandDefinition.RESTART_JOB.TYPE));
    }
}
