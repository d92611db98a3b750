/*
 * Resumes a job by looking it up with JobsApi.status and then calling JobsApi.resume with the
 * stored job's name, uid, arguments, affinity and execution interval. The resume therefore reuses
 * what the job was saved with, not statement values. When the lookup finds no job, no resume is
 * attempted, and the empty result is rendered under the name and type the user supplied.
 */
package com.jaltenor.fabric.session.command.job;

import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;

import java.util.List;

public class ResumeJobCommand extends BaseJobCommand<CommandDefinition.RESUME_JOB> {

    @Override
    protected String getFailMessage() {
        return null;
    }

    @Override
    protected List<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.RESUME_JOB> statement) {
        StatementParamsFrame<CommandDefinition.RESUME_JOB> params = statement.first();
        JobEntity.JobType type = parseJobType(params.string(CommandDefinition.RESUME_JOB.TYPE));
        JobsApiResult res = JobsApi.status(type, params.string(CommandDefinition.RESUME_JOB.NAME), params.string(CommandDefinition.RESUME_JOB.UID));
        JobsApiResult resumedJobRes = JobsApiResult.EMPTY;
        if (res.jobs() != null && !res.jobs().isEmpty()) {
            // Only the first matching job is resumed, even if the status call returns several.
            JobEntity job = res.jobs().get(0).getEntity();
            resumedJobRes = JobsApi.resume(type, job.getName(), job.getUid(), job.getArguments(), job.getAffinity(), job.getExecutionInterval());
            return parseToList(resumedJobRes, job.getName(), job.getType().name());
        }
        return parseToList(resumedJobRes, params.string(CommandDefinition.RESUME_JOB.NAME), params.string(CommandDefinition.RESUME_JOB.TYPE));
    }

}
