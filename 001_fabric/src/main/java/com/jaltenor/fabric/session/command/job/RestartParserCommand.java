/*
 * Restarts a parser job named by an LU name and a parser name. simpleExecute reads LU_NAME,
 * PARSER_NAME and UID from the first parameter frame into a ParserJobEntity and hands it to the
 * inherited executeParserCommand. executeSingle turns one such entity into a job identifier, asks
 * JobsApi to restart that PARSER job for the entity's uid, and converts the result into rows
 * tagged PARSER.
 */
package com.jaltenor.fabric.session.command.job;

import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobsUtils;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.cdbms.jobs.parser.ParserJobEntity;
import com.jaltenor.cdbms.jobs.parser.ParserJobEntityBuilder;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;

import java.util.List;

public class RestartParserCommand extends BaseParserCommand<CommandDefinition.RESTART_PARSER> {

    @Override
    protected String getFailMessage() {
        return "Failed to Restart";
    }

    @Override
    protected List<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.RESTART_PARSER> statement) {
        // Only the first parameter frame is read, and any further frames are not consulted here.
        StatementParamsFrame<CommandDefinition.RESTART_PARSER> params = statement.first();
        ParserJobEntity entity = ParserJobEntityBuilder.builder()
                .luName(params.string(CommandDefinition.RESTART_PARSER.LU_NAME))
                .parserName(params.string(CommandDefinition.RESTART_PARSER.PARSER_NAME))
                .uid(params.string(CommandDefinition.RESTART_PARSER.UID))
                .build();
        return executeParserCommand(entity);
    }

    @Override
    List<Object[]> executeSingle(ParserJobEntity entity) {
        // The identifier is built from the LU name and then the parser name, the same pair the
        // start and stop parser commands use.
        String jobName = JobsUtils.generateJobIdentifier(new String[]{entity.getLuName(), entity.getParserName()});
        JobsApiResult res = JobsApi.restart(JobEntity.JobType.PARSER, jobName, entity.getUid());
        return parseToList(res, jobName, "PARSER");
    }

}
