/*
 * Lists jobs for a job-status request: optional status, type, name, UID and days-ago values from
 * the first parameter frame go to doStatus. Each match is rendered by buildRow and returned
 * through FabricJobResult rather than the five-column simple result.
 */
package com.jaltenor.fabric.session.command.job;

import com.jaltenor.cdbms.jobs.JobStatus;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.common.FabricSessionException;

import java.util.List;
import java.util.stream.Collectors;

public class JobStatusCommand extends BaseJobCommand<CommandDefinition.JOB_STATUS> {

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.JOB_STATUS> statementParams) {
        StatementParamsFrame<CommandDefinition.JOB_STATUS> params = statementParams.first();
        String status = params.string(CommandDefinition.JOB_STATUS.STATUS);
        JobStatus jobStatus = Util.isEmpty(status) ? null : Util.parseEnum(JobStatus.class, status.toUpperCase());
        List<Object[]> jobsList = doStatus(params.string(CommandDefinition.JOB_STATUS.TYPE), params.string(CommandDefinition.JOB_STATUS.NAME), params.string(CommandDefinition.JOB_STATUS.UID), params.string(CommandDefinition.JOB_STATUS.DAYS_AGO), jobStatus).stream().map(BaseJobCommand::buildRow).collect(Collectors.toList());
        return new FabricJobResult(jobsList);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.JOB_STATUS> statement) {
        throw new FabricSessionException("Invalid execution.");
    }

    @Override
    protected String getFailMessage() {
        return null;
    }
}
