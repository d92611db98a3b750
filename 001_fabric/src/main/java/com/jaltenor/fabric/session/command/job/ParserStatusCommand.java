/*
 * Reports the status of parser jobs. It always filters on the PARSER type, adds a job-name filter
 * built from the LU and parser names when both are given, and applies optional UID and days-ago
 * filters. The matches are returned as fourteen-column rows.
 */
package com.jaltenor.fabric.session.command.job;

import com.jaltenor.cdbms.exceptions.ParserException;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobsUtils;
import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.common.FabricSessionException;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ParserStatusCommand extends BaseJobCommand<CommandDefinition.PARSER_STATUS> {
    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.PARSER_STATUS> statementParams) {
        StatementParamsFrame<CommandDefinition.PARSER_STATUS> params = statementParams.first();
        // Input is checked before the DAO is queried.
        validateInput(params);
        String name = getName(params);
        // No status filter is passed, so with neither days nor UID given, archived parser jobs
        // stay hidden.
        List<JobEntityWrapper> entities = doStatus(JobEntity.JobType.PARSER.name(), name, params.string(CommandDefinition.PARSER_STATUS.UID), params.string(CommandDefinition.PARSER_STATUS.DAYS_AGO));
        return new FabricJobResult(entities.stream().map(BaseJobCommand::buildRow).collect(Collectors.toList()));
    }

    /**
     * The job identifier is built only when both names are present; if only one is given, the
     * result is null and parser jobs of every LU are listed.
     */
    private String getName(StatementParamsFrame<CommandDefinition.PARSER_STATUS> params) {
        String luName = params.string(CommandDefinition.PARSER_STATUS.LU_NAME);
        String parserName = params.string(CommandDefinition.PARSER_STATUS.PARSER_NAME);
        return Util.isEmpty(luName) || Util.isEmpty(parserName) ? null : JobsUtils.generateJobIdentifier(luName, parserName);
    }

    /**
     * Rejects input only when all four parameters are non-empty; any combination with at least one
     * missing passes.
     */
    private void validateInput(StatementParamsFrame<CommandDefinition.PARSER_STATUS> map) {
        if (!StringUtils.isEmpty(map.string(CommandDefinition.PARSER_STATUS.DAYS_AGO)) &&
                !StringUtils.isEmpty(map.string(CommandDefinition.PARSER_STATUS.LU_NAME)) &&
                !StringUtils.isEmpty(map.string(CommandDefinition.PARSER_STATUS.PARSER_NAME)) &&
                !StringUtils.isEmpty(map.string(CommandDefinition.PARSER_STATUS.UID)))
            throw new ParserException(COMMAND_INPUT_NOT_SUPPORTED);
    }

    @Override
    protected List<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.PARSER_STATUS> statement) {
        throw new FabricSessionException("Invalid execution.");
    }

    @Override
    protected String getFailMessage() {
        return null;
    }
}
