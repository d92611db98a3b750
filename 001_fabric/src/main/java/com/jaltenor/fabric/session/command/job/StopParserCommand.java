/*
 * Stops one parser job and reports it with statuses refreshed from a follow-up status query.
 * simpleExecute builds a ParserJobEntity from the first frame's LU name, parser name and uid and
 * passes it to the inherited executeParserCommand. executeSingle forms the job identifier, stops
 * that PARSER job for the entity's uid, and queries status for the same identifier. It then copies
 * statuses onto the stopped jobs by key and renders rows tagged PARSER.
 */
package com.jaltenor.fabric.session.command.job;

import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobsUtils;
import com.jaltenor.cdbms.jobs.api.JobEntityWrapper;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.cdbms.jobs.parser.ParserJobEntity;
import com.jaltenor.cdbms.jobs.parser.ParserJobEntityBuilder;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StopParserCommand extends BaseParserCommand<CommandDefinition.STOP_PARSER> {

    @Override
    protected List<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.STOP_PARSER> statement) {
        StatementParamsFrame<CommandDefinition.STOP_PARSER> params = statement.first();
        ParserJobEntity entity = ParserJobEntityBuilder.builder()
                .luName(params.string(CommandDefinition.STOP_PARSER.LU_NAME))
                .parserName(params.string(CommandDefinition.STOP_PARSER.PARSER_NAME))
                .uid(params.string(CommandDefinition.STOP_PARSER.UID))
                .build();
        return executeParserCommand(entity);

    }

    @Override
    List<Object[]> executeSingle(ParserJobEntity entity) {
        String jobName = JobsUtils.generateJobIdentifier(entity.getLuName(), entity.getParserName());
        JobsApiResult res = JobsApi.stop(JobEntity.JobType.PARSER, jobName, entity.getUid());

        JobsApiResult statusRes = JobsApi.status(JobEntity.JobType.PARSER, jobName);
        // Keys come from JobEntity.key(), and Collectors.toMap throws IllegalStateException if two
        // status entries share one.
        Map<String, com.jaltenor.cdbms.jobs.JobEntity> statusByKey = statusRes.jobs().stream().collect(Collectors.toMap(ent -> ent.getEntity().key(), JobEntityWrapper::getEntity));
        // Every job returned by stop is looked up in the status map. A job absent from that map
        // keeps the status returned by the stop call.
        res.jobs().stream().map(JobEntityWrapper::getEntity).forEach(ent -> {
            JobEntity statusEnt = statusByKey.get(ent.key());
            if (statusEnt != null) {
                ent.setStatus(statusEnt.getStatus());
            }
        });
        // The statuses were changed on the entities inside res, so parseToList sees the refreshed
        // values.
        return parseToList(res, jobName, "PARSER");
    }

    @Override
    protected String getFailMessage() {
        return "Failed to Stop";
    }
}
