/*
 * Stops jobs of a given type and name and reports them with refreshed statuses. After
 * JobsApi.stop, a separate status call is made for the same type and name. Each stopped job whose
 * key appears in that status result takes its status from it, and the rest keep the status stop
 * returned. The rows are then built from the stop result.
 */
package com.jaltenor.fabric.session.command.job;

import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;

import java.util.Map;
import java.util.stream.Collectors;

public class StopJobCommand extends BaseJobCommand<CommandDefinition.STOP_JOB> {

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.STOP_JOB> statement) {
        StatementParamsFrame<CommandDefinition.STOP_JOB> params = statement.first();
        JobsApiResult res = JobsApi.stop(parseJobType(params.string(CommandDefinition.STOP_JOB.TYPE)), params.string(CommandDefinition.STOP_JOB.NAME), params.string(CommandDefinition.STOP_JOB.UID));

        JobsApiResult statusRes = JobsApi.status(parseJobType(params.string(CommandDefinition.STOP_JOB.TYPE)), params.string(CommandDefinition.STOP_JOB.NAME));
        // Collectors.toMap throws IllegalStateException if two status entries share a key.
        Map<String, JobEntity> entitiesByKey = statusRes.jobs().stream().collect(Collectors.toMap(ent -> ent.getEntity().key(), JobEntityWrapper::getEntity));
        res.jobs().stream().map(JobEntityWrapper::getEntity).forEach(entity -> {
            // Entities are updated in place, so the rows built from res below carry the refreshed
            // statuses.
            JobEntity ent = entitiesByKey.get(entity.key());
            if (ent != null)
                entity.setStatus(ent.getStatus());
        });

        return parseToList(res, params.string(CommandDefinition.STOP_JOB.NAME), params.string(CommandDefinition.STOP_JOB.TYPE), false);
    }

    @Override
    protected String getFailMessage() {
        return "Failed to Stop";
    }

}
