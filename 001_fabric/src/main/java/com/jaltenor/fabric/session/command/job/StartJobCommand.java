/*
 * Starts a job of any type from the first parameter frame. For USER_JOB and PARSER the NAME must
 * read '<lu_name>.<function or parser name>'. The LU type is resolved, and the affinity and
 * interval defined for that parser or user job fill in whichever of the two the statement left
 * unset. The session's serialized scope is added to the arguments under session_scope,
 * JobsApi.start runs, and answer reports the first returned job as one row.
 */
package com.jaltenor.fabric.session.command.job;

import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.exceptions.JobException;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbJobs;
import com.jaltenor.cdbms.lut.map.ParserMap;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.common.FabricSessionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StartJobCommand extends BaseJobCommand<CommandDefinition.START_JOB> {

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.START_JOB> args) {
        StatementParamsFrame<CommandDefinition.START_JOB> params = args.first();
        validateInput(params);
        JobEntity.JobType type = parseJobType(params.string(CommandDefinition.START_JOB.TYPE));
        String name = params.string(CommandDefinition.START_JOB.NAME);
        Affinity affinity = Affinity.from(params.string(CommandDefinition.START_JOB.AFFINITY));
        String executionInterval = params.string(CommandDefinition.START_JOB.EXEC_INTERVAL);
        if (type == JobEntity.JobType.USER_JOB || type == JobEntity.JobType.PARSER) {
            String luName;
            String funName;
            LUType lutype;
            try {
                // The regex escapes the dot, so 'LU1.f1' gives luName 'LU1' and funName 'f1'. A
                // name with no dot splits into one element, so jobName[1] throws, and the catch
                // below turns that into a JobException describing the expected form.
                String[] jobName = name.split("\\.");
                luName = jobName[0];
                funName = jobName[1];
                lutype = LUTypeFactoryImpl.getInstance().getTypeByName(luName);
            } catch (Exception e) {
                String msg = String.format("Invalid name '%s'. '%s' NAME='<lu_name.%s>'", name, type.name(), type == JobEntity.JobType.USER_JOB ? "function_name" : "parser_name");
                throw new JobException(msg);
            }

            // getTypeByName can return null without throwing, so an unknown LU name is reported
            // apart from a malformed name.
            if (lutype == null) {
                throw new JobException(String.format("LuType: [%s] doesn't exist", luName));
            }
            Affinity definedAffinity = null;
            String definedInterval = null;
            if (type == JobEntity.JobType.PARSER) {
                ParserMap parserMap = lutype.ludbParserMap.get(funName);
                // A missing parser is an error, while a user job with no definition is allowed and
                // leaves both defaults null.
                if (parserMap == null) {
                    String msg = String.format("Parser %s does not exist", funName);
                    throw new JobException(msg);
                }
                definedAffinity = Affinity.from(parserMap.affinity);
                definedInterval = parserMap.syncEvery;

            } else {
                String functionName = funName;
                // Matching is on functionName only, and if several user jobs share it, findAny may
                // return any of them.
                LudbJobs.LudbJob userJob = lutype.ludbUserJobs.stream().filter(usrJob -> functionName.equals(usrJob.functionName)).findAny().orElse(null);
                if (userJob != null) {
                    definedAffinity = Affinity.from(userJob.affinity);
                    definedInterval = userJob.executeEvery;
                }
            }
            // Statement values take priority. An empty affinity is replaced by the defined one,
            // and a null interval by the defined interval. An empty interval string is kept
            // because only null is tested.
            affinity = affinity.isEmpty() ? definedAffinity : affinity;
            executionInterval = executionInterval != null ? executionInterval : definedInterval;
        }
        String uid = params.string(CommandDefinition.START_JOB.UID);
        Map<String, String> arguments = parseArguments(params.string(CommandDefinition.START_JOB.ARGS));
        // Put after parsing, so this value replaces any user argument also named session_scope.
        arguments.put("session_scope", session.serialize(Session.SerializeProperties.SCOPE));
        JobsApiResult result = JobsApi.start(type, name, uid, arguments, affinity, executionInterval, true);
        return answer(result);
    }



    private void validateInput(StatementParamsFrame<CommandDefinition.START_JOB> params) {
        if (Util.isEmpty(params.string(CommandDefinition.START_JOB.NAME))) {
            throw new FabricSessionException("This input is not supported by this command");
        }
    }

    private List<Object[]> answer(JobsApiResult result) {
        // Only the first returned job is reported, as type, name, uid, status and its note.
        com.jaltenor.cdbms.jobs.JobEntity job = result.jobs().get(0).getEntity();
        List<Object[]> list = new ArrayList<>();
        list.add(new Object[]{job.getType().name(), job.getName(), job.getUid(), job.getStatus().toString(), note(job)});
        return list;
    }

    @Override
    protected String getFailMessage() {
        return "Failed to Start";
    }
}
