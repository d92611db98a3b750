/*
 * Starts a parser, or the interface job that drives it, for a named LU type. simpleExecute
 * resolves the LU type, merges the DC into the affinity, adds the session scope to the arguments
 * and builds a ParserJobEntity that carries the parser's ParserMap. executeSingle acts on one
 * entity. When the map is enabled and its generic interface is an executable job, the interface
 * job is added through InterfaceJobUtils. Otherwise, or when that yields no jobs, the parser job
 * alone is started through JobsApi. JOB_ALREADY_RUNNING becomes a FAILED row, and other
 * JobExceptions propagate.
 */
package com.jaltenor.fabric.session.command.job;

import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.exceptions.JobException;
import com.jaltenor.cdbms.interfaces.GenericInterface;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobsUtils;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.cdbms.jobs.interfaces.InterfaceJobUtils;
import com.jaltenor.cdbms.jobs.parser.ParserJobEntity;
import com.jaltenor.cdbms.jobs.parser.ParserJobEntityBuilder;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.map.ParserMap;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

public class StartParserCommand extends BaseParserCommand<CommandDefinition.START_PARSER> {

    private static final Log log = Log.a(StartParserCommand.class);


    @Override
    @NotNull
    protected List<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.START_PARSER> args) {
        StatementParamsFrame<CommandDefinition.START_PARSER> params = args.first();

        // The LU type is checked first, so a bad LU name fails before any arguments are parsed or
        // an entity is built.
        LUType lutype = LUTypeFactoryImpl.getInstance().getTypeByName(params.string(CommandDefinition.START_PARSER.LU_NAME));
        if (lutype == null) {
            throw new JobException(String.format("LuType: [%s] doesn't exist", params.string(CommandDefinition.START_PARSER.LU_NAME)));
        }
        Map<String, String> arguments = parseArguments(params.string(CommandDefinition.START_PARSER.ARGS));
        arguments.put("session_scope", session.serialize(Session.SerializeProperties.SCOPE));
        ParserJobEntity entity = ParserJobEntityBuilder.builder()
                .luName(params.string(CommandDefinition.START_PARSER.LU_NAME))
                .parserName(params.string(CommandDefinition.START_PARSER.PARSER_NAME))
                .uid(params.string(CommandDefinition.START_PARSER.UID))
                .affinity(modifyAffinity(params.string(CommandDefinition.START_PARSER.AFFINITY), params.string(CommandDefinition.START_PARSER.DC)))
                .parserMap(lutype.ludbParserMap.get(params.string(CommandDefinition.START_PARSER.PARSER_NAME)))
                .arguments(arguments)
                .build();
        return executeParserCommand(entity);
    }

    @Override
    protected String getFailMessage() {
        return "Failed to Start";
    }


    @Override
    List<Object[]> executeSingle(ParserJobEntity entity) {
        ParserMap parserMap = entity.getParserMap();
        String affinity = entity.getAffinity();
        String uid = entity.getUid();
        Map<String, String> arguments = entity.getArguments();
        // A disabled or missing parser map falls through to an empty list, so nothing is started
        // and no row is reported.
        if (parserMap != null && parserMap.isEnabled()) {
            try {
                JobsApiResult res = startInterfaceIfExists(parserMap, affinity);
                // A null result means no executable interface exists. An empty job list is treated
                // the same way, so the parser job is started on its own.
                if (res == null || res.jobs() == null || res.jobs().isEmpty()) {
                    return startOnlyParser(parserMap, uid, affinity, arguments);
                } else {
                    return parseToList(res, JobsUtils.generateJobIdentifier(parserMap.getLuType().luName, parserMap.interfaceName), "INTERFACE");
                }
            } catch (JobException e) {
                // Only an already-running job becomes a row, with '-' as its uid and the exception
                // message as its note. Any other JobException is rethrown.
                if (e.getErrCode() == CdbmsException.ErrorCodes.JOB_ALREADY_RUNNING) {
                    String message = e.getMessage();
                    log.info(message);
                    return Collections.singletonList(
                            new Object[]{
                                    "INTERFACE",
                                    JobsUtils.generateJobIdentifier(parserMap.getLuType().luName, parserMap.interfaceName),
                                    "-",
                                    "FAILED",
                                    message
                            }
                    );
                }
                throw e;
            }
        }
        return Collections.emptyList();

    }

    private List<Object[]> startOnlyParser(ParserMap parserMap, String uid, String affinity, Map<String, String> arguments) {
        try {
            JobsApiResult res = startManuallyParserJob(
                    parserMap,
                    uid,
                    affinity,
                    arguments);
            return parseToList(res, JobsUtils.generateJobIdentifier(parserMap.getLuType().luName, parserMap.name), "PARSER");
        } catch (JobException e) {
            // Same handling as for the interface: an already-running parser gives a FAILED row,
            // and other codes are rethrown.
            if (e.getErrCode() == CdbmsException.ErrorCodes.JOB_ALREADY_RUNNING) {
                String message = e.getMessage();
                log.info(message);
                return Collections.singletonList(
                        new Object[]{
                                "PARSER",
                                JobsUtils.generateJobIdentifier(parserMap.getLuType().luName, parserMap.name),
                                "-",
                                "FAILED",
                                message
                        }
                );
            }
            throw e;
        }
    }


    /**
     * Joins both values with a comma when both are present, so affinity 'a1' and DC 'dc1' give
     * 'a1,dc1'. A null or empty DC returns the affinity unchanged, even when that is null. An
     * empty affinity with a DC returns just the DC.
     */
    private String modifyAffinity(String affinity, String dcName) {
        if (dcName == null || dcName.isEmpty()) {
            return affinity;
        } else if (affinity == null || affinity.isEmpty()) {
            return dcName;
        } else {
            return affinity + "," + dcName;
        }
    }

    private JobsApiResult startInterfaceIfExists(ParserMap parserMap, String affinity) {
        GenericInterface genericInterface = parserMap.getGenericInterface();
        // Returns null when there is no generic interface or it is not an executable job, which
        // the caller reads as a signal to start the parser alone.
        if (genericInterface != null && genericInterface.isExecutableJob()) {
            String parserAffinity;
            String interfaceAffinity;
            // A supplied affinity applies to both the parser and the interface. Without one, each
            // keeps its own configured affinity.
            if (affinity != null && !affinity.isEmpty()) {
                parserAffinity = affinity;
                interfaceAffinity = affinity;
            } else {
                interfaceAffinity = genericInterface.getAffinity();
                parserAffinity = parserMap.affinity;
            }
            return InterfaceJobUtils.addInterfaceJob(
                    parserMap.getLuType().luName,
                    parserMap.interfaceName,
                    parserMap.name,
                    parserAffinity,
                    interfaceAffinity,
                    parserMap.syncEvery,
                    false);
        }
        return null;
    }


    private JobsApiResult startManuallyParserJob(ParserMap parserMap, String uid, String affinity, Map<String, String> arguments) {
        Affinity affinityInput;
        // An empty affinity falls back to the one configured on the parser map.
        if (affinity == null || affinity.isEmpty()) {
            affinityInput = Affinity.from(parserMap.affinity);
        } else {
            affinityInput = Affinity.from(affinity);
        }
        // A null uid becomes 'DEFAULT_UID', and 'UNIQUE' in any letter case becomes null. Every
        // other value passes through unchanged.
        if (uid == null) {
            uid = "DEFAULT_UID";
        } else if ("UNIQUE".equalsIgnoreCase(uid)) {
            uid = null;
        }
        
        // The interval always comes from the parser map's syncEvery, and this path cannot override
        // it from the statement.
        return JobsApi.start(
                JobEntity.JobType.PARSER,
                JobsUtils.generateJobIdentifier(parserMap.getLuType().luName, parserMap.name),
                uid,
                arguments,
                affinityInput,
                parserMap.syncEvery,
                true
        );
    }

}
