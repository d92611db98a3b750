/*
 * Updates an existing scheduled job from the first frame of the statement's parameters and returns
 * one row describing the job afterward. simpleExecute first checks the frame with validateInput,
 * then parses the job type, affinity and argument string, adds the caller's serialized session
 * scope under "session_scope", and passes everything to JobsApi.update. answer turns the returned
 * job list into a row of type, name, uid, status and a note. note reports either an affinity
 * problem or when the change will take effect, based on the job's status.
 */
package com.jaltenor.fabric.session.command.job;

import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.cdbms.jobs.api.JobsApiUtils;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.UPDATE_JOB;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.common.FabricSessionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import static com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.UPDATE_JOB.AFFINITY;
import static com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.UPDATE_JOB.ARGS;
import static com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.UPDATE_JOB.EXEC_INTERVAL;
import static com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.UPDATE_JOB.NAME;
import static com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.UPDATE_JOB.RESET_END_TIME;
import static com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.UPDATE_JOB.TYPE;
import static com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.UPDATE_JOB.UID;

public class UpdateJobCommand extends BaseJobCommand<UPDATE_JOB> {

    @Override
    protected Iterable<Object[]> simpleExecute(final FabricSession session, final StatementParams<UPDATE_JOB> args) {
        // Only the first frame is read; any further frames are not used by this command.
        StatementParamsFrame<UPDATE_JOB> params = args.first();

        // Validation runs before parsing, so a missing type fails with a session error instead of
        // reaching parseJobType.
        validateInput(params);

        JobEntity.JobType type = parseJobType(params.string(TYPE));
        String name = params.string(NAME);
        String uid = params.string(UID);
        Affinity affinity = Affinity.from(params.string(AFFINITY));
        Map<String, String> arguments = parseArguments(params.string(ARGS));
        // The scope is put after the user arguments are parsed, so a user-supplied "session_scope"
        // key is replaced by the session's own value.
        arguments.put("session_scope", session.serialize(Session.SerializeProperties.SCOPE));

        JobsApiResult result = JobsApi.update(type, name, uid, arguments, affinity, params.string(EXEC_INTERVAL), params.bool(RESET_END_TIME));
        return answer(result);
    }

    private void validateInput(StatementParamsFrame<UPDATE_JOB> params) {
        if (StringUtils.isEmpty(params.string(TYPE)))
            throw new FabricSessionException("This input is not supported by this command");

        JobEntity.JobType type = parseJobType(params.string(TYPE));
        // Only common-area table sync jobs have extra requirements: a non-empty "common_table"
        // argument and a UID. Any other type passes with just a type.
        if (type == JobEntity.JobType.COMMONAREA_TABLE_SYNC) {
            Map<String, String> arguments = parseArguments(params.string(ARGS));

            if (Util.isEmpty(arguments.get("common_table")))
                throw new FabricSessionException("Common table name is mandatory");

            if (Util.isEmpty(params.string(UID)))
                throw new FabricSessionException("UID is mandatory for common table sync job");
        }


    }

    private List<Object[]> answer(JobsApiResult result) {
        List<JobEntityWrapper> jobs = result.jobs();
        // An empty job list coming back from the update is reported as a job that does not exist.
        if (Util.isEmpty(jobs))
            throw new FabricSessionException("This job doesn't exist");

        // Only the first returned job is described, so the answer always has exactly one row.
        JobEntity job = jobs.get(0).getEntity();

        List<Object[]> list = new ArrayList<>();
        list.add(new Object[]{job.getType().name(), job.getName(), job.getUid(), job.getStatus().toString(), note(job)});
        return list;
    }

    @Override
    String note(JobEntity job) {
        // If the validator rejects the job's affinity, its message becomes the note and the status
        // checks below are skipped.
        try {
            JobsApiUtils.validateAffinity(job.getAffinity().toString(), job.getName(), true);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }

        // A running job gets a "next run" notice, and a job in a final state gets a hint to resume
        // it. Any other status falls through to an empty note.
        switch (job.getStatus()) {
            case IN_PROCESS:
                return String.format("Job '%s' already running! changes will take affect only from next run", job.getName());
            case FAILED:
            case TERMINATED:
            case PROCESSED:
                return String.format("Job '%s' is on final status(PROCESSED/TERMINATED/FAILED). " +
                        "Please use ResumeJobCommand in order to see changes on action", job.getName());
        }

        return "";
    }

    @Override
    protected String getFailMessage() {
        return "Failed to update";
    }

}
