/*
 * Runs a BATCH statement, which applies a parameterised Fabric command across instances of the
 * named LU, either inline in the current task or as an asynchronous batch job. boundExecute checks
 * permissions and validates the statement, then flags the session scope while process runs.
 * process builds one argument map through buildArgs, which calls getInstanceGroupName,
 * getDbInterface and buildBaseCommand, and records a batch row through the BatchProcessAPI DAO. In
 * sync mode it runs startBatchProcess and returns one statistics row; in async mode it starts a
 * BATCH_JOB keyed by a JOB_UID and returns the batch id. The JOB_UID is the rebuilt statement
 * text, cut down to a configured maximum length with a hash suffix.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.batchProcess.BatchProcessAPI;
import com.jaltenor.cdbms.batchProcess.BatchProcessConfig;
import com.jaltenor.cdbms.batchProcess.BatchProcessStatisticsCollector;
import com.jaltenor.cdbms.batchProcess.BatchProcessStatisticsSnapshot;
import com.jaltenor.cdbms.batchProcess.BatchProcessStatus;
import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.exceptions.JobException;
import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiResult;
import com.jaltenor.cdbms.jobs.api.JobsApiUtils;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.TableObject;
import com.jaltenor.cdbms.lut.TablePopulationObject;
import com.jaltenor.cdbms.lut.map.FunctionMapObject;
import com.jaltenor.cdbms.shared.K2Parse;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.encryption.Hasher;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.BATCH;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.security.PermissionVerifier;
import com.jaltenor.fabric.task.FabricAbortException;
import com.jaltenor.fabric.task.FabricTask;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import static com.jaltenor.cdbms.batchProcess.BatchProcessAPI.startBatchProcess;
import static com.jaltenor.cdbms.batchProcess.BatchProcessUtils.jobName;
import static com.jaltenor.cdbms.shared.Utils.replacePlaceholders;
import static com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.BATCH.*;
import static com.jaltenor.fabric.session.command.result.FabricResult.ZERO_ROWS_AFFECTED;

public class BatchProcessCommand extends SimpleFabricCommand<BATCH> {

    private static final Log log = Log.a(BatchProcessCommand.class);

    /**
     * Returns no static permissions because boundExecute checks the BATCH action itself, scoped to
     * the requested LU name.
     */
    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }

    @Override
    public FabricResult boundExecute(FabricSession session, StatementParams<BATCH> statementParams) throws Exception {
        // Only the first parameter frame is read, so one BATCH statement yields one batch.
        StatementParamsFrame<BATCH> map = statementParams.first();

        String luName = map.string(LU_NAME);
        String ig = map.string(IG);
        String function = map.string(PREPROCESSING_FUNCTION);
        Object[] instancesList = (Object[]) map.object(IID_LIST);

        // The permission check runs before validate, so a user without access gets no validation
        // detail about the LU.
        PermissionVerifier.verifyUserPermissions(session, PermissionActions.BATCH, luName, "");

        validate(map, luName, ig, function, instancesList, session);

        // The scope flag stays set only while process runs; the finally block clears it even when
        // process throws or the task is aborted.
        session.scope().put(Options.IS_IN_BATCH_PROCESS_PROCESS.name(), true);
        try {
            return process(session, map, statementParams.query());
        } finally {
            session.scope().remove(Options.IS_IN_BATCH_PROCESS_PROCESS.name());
        }
    }

    /**
     * Rebuilds a normalised statement text from the parsed parameters; buildArgs uses it as the
     * async JOB_UID. Identical parameters give identical text, so JobsApi can detect a second
     * start of the same batch. For example, LU Customer with IG g1 and no other options yields
     * "BATCH Customer.g1" followed by the fabric command key and ";".
     */
    static String buildBaseCommand(StatementParamsFrame<BATCH> stmtParams) {
        // The keyword changes to BATCHF when a preprocessing function is given, so otherwise equal
        // batches with and without a function get different UIDs.
        StringBuilder builder = new StringBuilder(StringUtils.isEmpty(stmtParams.string(PREPROCESSING_FUNCTION)) ? "BATCH" : "BATCHF");

        builder.append(" ").append(stmtParams.string(LU_NAME));

        String ig = stmtParams.string(IG);
        if (StringUtils.isNotEmpty(ig)) {
            builder.append(".").append(ig);
        }

        Object[] instancesList = (Object[]) stmtParams.object(IID_LIST);
        if (instancesList != null) {
            builder.append(".").append("(").append(buildInstancesList(instancesList)).append(")");
        }

        String sourceDBInterfaceName = stmtParams.string(DB_INTERFACE);
        String origSourceDBQuery = stmtParams.string(SQL);
        // A FROM clause is added only when an interface is named: with a query it is FROM iface
        // USING ('query'), and the bare fabric interface gets FROM fabric. Validate already
        // rejects other interfaces without a query.
        if (sourceDBInterfaceName != null) {
            if (origSourceDBQuery != null) {
                builder.append(String.format(" FROM %s USING ('%s')", sourceDBInterfaceName, origSourceDBQuery));
            } else if (sourceDBInterfaceName.equalsIgnoreCase("fabric") ) {
                builder.append(String.format(" FROM %s", "fabric"));
            }
        }
        builder.append(" ").append(FABRIC_COMMAND + "=\"").append(stmtParams.string(FABRIC_COMMAND)).append("\"");

        // The async value is appended as written, so "true" and "TRUE" produce different UIDs even
        // though both parse as async.
        if (!Util.isEmpty(stmtParams.string(ASYNC))) {
            builder.append(" with async=").append(stmtParams.string(ASYNC));
        }

        builder.append(";");

        final int maxLength = Configurator.load(BatchProcessConfig.class).COMMAND_JOB_UID_MAX_LENGTH;
        // Truncation runs after the closing ";" is appended, so a long UID loses its end,
        // including the ";", in place of the hash suffix.
        builder = limitJobUID(builder, maxLength);

        return builder.toString();
    }

    /**
     * Leaves strings at or under maxLength untouched. Longer ones keep a prefix and end with "..."
     * plus the SHA1 hash of the full text, so the result is exactly maxLength long. Example:
     * maxLength 100 and a 40-char hash give extraLength 43; characters 57 onward are deleted, and
     * 57 + 3 + 40 = 100.
     */
    private static StringBuilder limitJobUID(StringBuilder jobUidBuilder, int maxLength) {
        if (jobUidBuilder.length() > maxLength) {
            String hash = Hasher.SHA1.hashToString(jobUidBuilder.toString());
            // When even the hash exceeds the limit, only its first maxLength - 1 characters are
            // returned, with no prefix of the command.
            if (hash.length() > maxLength) {
                return new StringBuilder(hash.substring(0, maxLength - 1));
            }
            int extraLength = hash.length() + 3; // +3 for "..."
            jobUidBuilder.delete(maxLength - extraLength, jobUidBuilder.length())
                    .append("...")
                    .append(hash);
        }
        return jobUidBuilder;
    }

    /**
     * Checks run in this order, and the first failure throws: LU existence, source choice for a
     * preprocessing function, SQL for a non-fabric interface, function lookup, fabric command,
     * instance group, worker count, job affinity versus async, and finally LU references.
     */
    private static void validate(StatementParamsFrame<BATCH> map, String luName, String ig, String function, Object[] instancesList, FabricSession session) {

        LUTypeFactoryImpl factory = LUTypeFactoryImpl.getInstance();
        LUType luType = factory.getTypeByName(luName);
        session.validateLuType(luName);

        String sourceDbQuery = map.string(SQL);
        // A preprocessing function needs some source of instances: an instance group, a USING
        // query or an explicit instance list.
        if (StringUtils.isNotBlank(function) && (ig == null) && StringUtils.isBlank(sourceDbQuery) && (instancesList == null)) {
            throw new CdbmsException("Either ig, using clause or instances list must be specified");
        }

        // Naming any interface other than fabric (case-insensitive) without a query is rejected;
        // fabric alone means no SQL is needed.
        if (Util.isEmpty(sourceDbQuery) && !Util.isEmpty(map.string(DB_INTERFACE)) && !map.string(DB_INTERFACE).equalsIgnoreCase("fabric")) {
            throw new CdbmsException("Sql query is missing");
        }

        if (!StringUtils.isBlank(function)) {
            // The returned function is discarded; the lookup serves only as a check that the name
            // resolves on this LU type.
            luType.getLudbFunction(function);
        }

        String fabricCommand = map.string(FABRIC_COMMAND);
        validateFabricCommand(fabricCommand);

        // A null ludbEntityInclusions map is treated the same as a missing key, so the group is
        // reported as not found.
        if (ig != null && !(luType.ludbEntityInclusions != null && luType.ludbEntityInclusions.containsKey(ig))) {
            throw new CdbmsException(String.format("Instance group %s was not found, make sure you deploy the latest version of the project", ig));
        }
        long maxWorkers = map.integer(MAX_WORKERS_PER_NODE);
        if (maxWorkers < 0) {
            throw new CdbmsException("MAX_WORKERS_PER_NODE can't be negative");
        }

        String jobAffinity = map.string(JOB_AFFINITY);
        String async = map.string(ASYNC);
        // Boolean.parseBoolean treats anything other than a case-insensitive "true", including
        // null, as sync, and sync batches may not carry a job affinity.
        boolean isAsync = Boolean.parseBoolean(async);
        if (!isAsync && !Util.isEmpty(jobAffinity)) {
            throw new IllegalArgumentException("Job affinity is not relevant in a synchronized batch");
        }

        luType.validateReference();
    }

    /**
     * The command must be non-empty, must parse with K2Parse and must contain at least one '?'.
     * The parse error's own message is not kept in the thrown exception.
     */
    private static void validateFabricCommand(String cmd) {
        if (Util.isEmpty(cmd)) {
            throw new CdbmsException("Fabric command must be specified");
        } else {
            try {
                K2Parse.parse(cmd);
            } catch (Exception ex) {
                throw new CdbmsException("Failed to parse Fabric command");
            }
            if (!cmd.contains("?")) {
                throw new CdbmsException("Fabric command must contains at least one '?' char");
            }
        }
    }

    /**
     * Each call creates a fresh UUID batch id and stores it in the session as LATEST_BATCH before
     * any work starts. The id is kept there even if later steps fail.
     */
    private FabricResult process(FabricSession session, StatementParamsFrame<BATCH> stmtParams, String command) throws Exception {
        String luName = stmtParams.string(LU_NAME);
        String bId = UUID.randomUUID().toString();
        session.set(Options.LATEST_BATCH.name(), bId);
        session.validateLuType(luName);

        String async = stmtParams.string(ASYNC);
        boolean isAsync = Boolean.parseBoolean(async);
        String affinity = stmtParams.string(AFFINITY);
        String jobAffinityArg = stmtParams.string(JOB_AFFINITY);

        String dcName = stmtParams.string(DC_NAME);
        // Both spellings of the option are accepted, and either one being true enables multiple
        // concurrent jobs for the same UID.
        boolean allowMultiply = stmtParams.bool(ALLOW_MULTIPLE) || stmtParams.bool(ALLOW_MULTIPLY);
        affinity = getAffinity(affinity, dcName);
        // The job affinity falls back in order: explicit JOB_AFFINITY, then the combined affinity,
        // then the local node's DC. For example, with no arguments but a DC_NAME of dc2, both
        // affinity and jobAffinity become dc2.
        String jobAffinitySub = !Util.isEmpty(affinity) ? affinity : FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).getDc();
        String jobAffinity = !Util.isEmpty(jobAffinityArg) ? jobAffinityArg : jobAffinitySub;
        validateAffinity(jobAffinity, affinity, isAsync);

        Map<String, String> args = buildArgs(bId, luName, command, affinity, stmtParams, session, isAsync, jobAffinity);

        if (!isAsync) {
            // The sync row starts in status NEW, and the batch runs inside the current task.
            BatchProcessAPI.dao().createNewBatchProcess(command, Time.now(), luName, BatchProcessStatus.NEW.toString(), session.authName(), bId, Json.get().toJson(args));
            log.info("Starting sync batch id '{}' on lu '{}'", bId, luName);
            // The abort hook is registered before startBatchProcess so that aborting the session
            // task cancels the local batch it spawned.
            FabricTask.current().onAbort(abort -> BatchProcessAPI.cancelLocalBatchProcess(bId));
            BatchProcessStatisticsCollector statsCollector = startBatchProcess(session, args);
            // A null collector means either an abort, which is reported as FabricAbortException,
            // or a run that produced no statistics, which is reported as zero rows.
            if (statsCollector == null) {
                if (FabricTask.current().isAborted()) {
                    throw new FabricAbortException(String.format("Batch process [%s] was aborted.", bId));
                } else {
                    // No statistics were collected
                    return ZERO_ROWS_AFFECTED;
                }
            }

            BatchProcessStatisticsSnapshot stats = statsCollector.getSnapShot();

            // The result row has fixed columns, then Total, then one Integer column per aggregated
            // result key in map iteration order, then Duration in seconds. Column, type and data
            // lists must grow together to stay aligned.
            List<String> columns = new ArrayList<>(Arrays.asList("Batch id", "Execution id", "Execution succeeded", "Execution failed"));
            List<Type> columnsTypes = new ArrayList<>(Arrays.asList(String.class, String.class, Integer.class, Integer.class));
            List<Object> data = new ArrayList<>(Arrays.asList(bId, session.executionId(), stats.getSucceeded(), stats.getFailed()));

            columns.add("Total");
            columnsTypes.add(Integer.class);
            data.add(stats.getTotal());

            for (String key : stats.getAggregatedResults().keySet()) {
                columns.add(key);
                columnsTypes.add(Integer.class);
                data.add(stats.getAggregatedResults().get(key));
            }
            columns.add("Duration");
            columnsTypes.add(Long.class);
            data.add(stats.getDurationSeconds());
            List<Object[]> row = new LinkedList<>();
            row.add(data.toArray());
            return FabricResult.simple(columns.toArray(new String[0]), columnsTypes.toArray(new Type[0]), row);
        }

        // The async row is created as WAITING_FOR_JOB before the job is started; each failure path
        // below deletes it again.
        BatchProcessAPI.dao().createNewBatchProcess(command, Time.now(), luName, BatchProcessStatus.WAITING_FOR_JOB.toString(), session.authName(), bId, Json.get().toJson(args));

        String jobUID = args.get("JOB_UID");
        // Appending the batch id makes the UID unique per run, so duplicate detection no longer
        // applies. The combined string is truncated again because it can exceed the limit.
        if (allowMultiply) {
            jobUID = jobUID + "_" + bId;
            jobUID = limitJobUID(new StringBuilder(jobUID), Configurator.load(BatchProcessConfig.class).COMMAND_JOB_UID_MAX_LENGTH).toString();
        }
        String note = null;

        String jobName = jobName(luName);
        try {
            // The affinity is validated against the batch job name before starting, and that check
            // can throw IllegalArgumentException.
            JobsApiUtils.validateAffinity(jobAffinity, jobName, true);
            // this snippet will add 'bid' to job's argument, so when in case of JOB_UID duplication, we can get the
            // batch id of the actually running job using only the JOB_UID
            JobsApi.start(JobEntity.JobType.BATCH_JOB, jobName, jobUID, Util.map("bid", bId), Affinity.from(jobAffinity), null, true, true);
        } catch (IllegalArgumentException e) {
            // may be an invalid affinity.
            Util.safeExecution(() -> BatchProcessAPI.dao().deleteBatchProcess(bId));
            // The original exception propagates unchanged after best-effort removal of this
            // batch's row.
            throw e;
        } catch (JobException jx) {
            // if JobException is caught here, it is most likely "Failed to add the job because there is already another
            // non-completed job with the same jobUID" come and fetch the old batchId associated to that running or pending job
            JobsApiResult job = JobsApi.status(JobEntity.JobType.BATCH_JOB, jobName, jobUID);
            // With no matching job found, this batch's row is deleted and the original exception
            // is rethrown.
            if (job == null || job.jobs().isEmpty()) {
                // no job were found
                Util.safeExecution(() -> BatchProcessAPI.dao().deleteBatchProcess(bId));
                throw jx;
            }
            // This batch's row is removed, and the thrown error names the batch id stored in the
            // arguments of the first matching job. The caller can then track the batch that is
            // already running.
            Util.safeExecution(() -> BatchProcessAPI.dao().deleteBatchProcess(bId));
            throw new JobException(jx.getMessage() + String.format(" [batch id: %s]", job.jobs().get(0).getEntity().getArguments().get("bid")), jx.getErrCode());
        }

        // The async result returns immediately, with only the ids of the queued batch.
        List<Object[]> row = new LinkedList<>();
        row.add(new Object[]{bId, session.executionId(), note});
        return FabricResult.simple(new String[]{"Batch id", "Execution id", "Notes"}, new Type[]{String.class, String.class, String.class}, row);
    }

    /**
     * Joins the affinity and the DC name with a comma. For example, "n1" and "dc2" give "n1,dc2",
     * while an empty affinity gives just "dc2".
     */
    private static String getAffinity(String affinity, String dcName) {
        if (!Util.isEmpty(dcName)) {
            if (!Util.isEmpty(affinity)) {
                affinity = affinity + "," + dcName;
            } else {
                affinity = dcName;
            }
        }
        return affinity;
    }

    /**
     * Produces the string map that is stored as JSON on the batch row and passed to
     * startBatchProcess. JOB_UID and JOB_AFFINITY are empty strings unless the batch is async.
     */
    private static Map<String, String> buildArgs(String bId, String luName, String processCommand, String affinity,
                                                 StatementParamsFrame<BATCH> stmtParams, FabricSession session, boolean isAsync, String jobAffinity) {

        String srcDBInterfaceName = stmtParams.string(DB_INTERFACE);
        LUType luType = LUTypeFactoryImpl.getInstance().getTypeByName(luName);

        // Placeholders are resolved against the session and LU type, then doubled single quotes
        // are collapsed. The quote escaping inside the statement literal is thereby undone before
        // the query is tested or run.
        String srcDBQuery = stmtParams.string(SQL) == null? null: replacePlaceholders(stmtParams.string(SQL), session, luType);
        srcDBQuery = srcDBQuery != null? srcDBQuery.replaceAll("''", "'"): null;
        String instanceGroupName = stmtParams.string(IG);
        Object[] instancesList = (Object[]) stmtParams.object(IID_LIST);
        instanceGroupName = getInstanceGroupName(session, luName, srcDBInterfaceName, srcDBQuery, instanceGroupName, instancesList);

        String baseCommand = buildBaseCommand(stmtParams);

        Map<String, String> args = new HashMap<>();
        args.put("COMMAND", processCommand);
        args.put("bid", bId);
        args.put("lu_name", luName);
        args.put("INSTANCE_GROUP", instanceGroupName);
        // The instance list is stored comma-joined, or as an empty string when absent, because the
        // map holds only strings.
        args.put("INSTANCES_LIST", (instancesList == null? "": StringUtils.join(instancesList, ",")));
        args.put("environment_name", session.environment());
        args.put("PRE_FUNCTION", stmtParams.string(PREPROCESSING_FUNCTION));
        args.put("SRC_DB_INTERFACE_NAME", getDbInterface(stmtParams, luType));
        args.put("SRC_DB_QUERY", srcDBQuery);
        args.put("sync_mode", session.syncMode().toString());
        args.put("JOB_UID", (isAsync ? baseCommand : ""));
        String dcName = stmtParams.string(DC_NAME);
        args.put("AFFINITY", affinity);
        args.put("session_scope", session.serialize(Session.SerializeProperties.SCOPE, Session.SerializeProperties.USER));
        args.put("FABRIC_COMMAND", stmtParams.string(FABRIC_COMMAND));
        args.put("MAX_NODES", stmtParams.string(MAX_NODES));
        args.put("MAX_WORKERS", stmtParams.string(MAX_WORKERS_PER_NODE));
        args.put("GENERATE_ENTITIES_FIRST", stmtParams.string(GENERATE_ENTITIES_FIRST));
        args.put("EXECUTION_ID", session.executionId());
        args.put("IS_ASYNC", Boolean.toString(isAsync));
        args.put("ESTIMATED_ENTITIES_COUNT", String.valueOf(stmtParams.integer(ESTIMATED_ENTITIES_COUNT)));
        args.put("JOB_AFFINITY", isAsync ? jobAffinity : "");
        args.put("ALLOW_MULTIPLE", Boolean.toString(stmtParams.bool(ALLOW_MULTIPLE) || stmtParams.bool(ALLOW_MULTIPLY)));

        return args;
    }

    /**
     * Resolves the source interface in this order: an explicit DB_INTERFACE, the instance group's
     * db connection value, then the root object's sourceDBInterface, or "Unknown" when there is no
     * root object. The LU-name qualifier is then removed from the result.
     */
    private static String getDbInterface(StatementParamsFrame<BATCH> stmtParams, LUType luType) {
        String ifaceName = null;
        String iface = stmtParams.string(DB_INTERFACE);
        if (!Util.isEmpty(iface)) {
            ifaceName = iface ;
        } else {
            String instanceGroupName = stmtParams.string(IG);
            if (luType.ludbEntityInclusions.get(instanceGroupName) != null){
                ifaceName = (String) luType.ludbEntityInclusions.get(instanceGroupName).getDbConn().get("value");
            } else {
                ifaceName = (luType.rootObjectInfo == null ? "Unknown" : luType.rootObjectInfo.sourceDBInterface);
            }
        }
        return InterfacesManager.removeLuName(ifaceName);
    }

    /**
     * Resolves the instance group by precedence. The fabric interface clears it. An interface with
     * a query is test-prepared and keeps the group as given. A named group gets an "ei:" prefix.
     * With no instance list either, the whole LU is processed as "ALL". The "fabric" comparison
     * here is case-sensitive, unlike in validate.
     */
    private static String getInstanceGroupName(FabricSession session, String luName, String srcDBInterfaceName, String srcDBQuery, String instanceGroupName, Object[] instancesList) {
        if (Objects.equals(srcDBInterfaceName, "fabric")) {
            instanceGroupName = null;
        } else  if (StringUtils.isNotBlank(srcDBInterfaceName) && StringUtils.isNotBlank(srcDBQuery)) {
            testSql(srcDBInterfaceName, srcDBQuery, session.environment());
        } else if (StringUtils.isNotEmpty(instanceGroupName)) {
            instanceGroupName = "ei:" + instanceGroupName;
        } else if ((instancesList == null) || (instancesList.length == 0)) {
            validateMigrateLuSupported(luName);
            instanceGroupName = "ALL";
        }
        return instanceGroupName;
    }

    /**
     * The full-LU mode is allowed only when the root table has a single enabled population, that
     * population's interface is not ludb, and its first map object is not a root function.
     */
    private static void validateMigrateLuSupported(String luName){
        LUTypeFactoryImpl factory = LUTypeFactoryImpl.getInstance();
        LUType lut = factory.getTypeByName(luName);
        TableObject rootLudbObj = lut.getRootObject();
        List<TablePopulationObject> populations = rootLudbObj.getEnabledTablePopulationObjects();
        if (populations.size() > 1){
            throw new CdbmsException("The full batch mode is not supported when there is more than one population in root table");
        }
        if ( populations.get(0).sourceDBInterfaceName != null && populations.get(0).sourceDBInterfaceName.equals("ludb")){
            throw new CdbmsException("The full batch mode is not supported when the source DBInterface is ludb");
        }
        if (populations.get(0).getFirstMapObject() instanceof FunctionMapObject){
            throw new CdbmsException("The full batch mode is not supported when there is a root function in the root table");
        }
    }

    /**
     * The query is only prepared, never executed, to check that it compiles on the interface's
     * connection for the current environment. The connection is closed by try-with-resources, and
     * any failure is rethrown as CdbmsException with the SQL text.
     */
    private static void testSql(String srcDBInterfaceName, String srcDBQuery, String currentEnv) {
        FabricInterface iface = InterfacesManager.getInstance().getInterface(srcDBInterfaceName, currentEnv);
        if (iface == null) {
            throw new CdbmsException(String.format("FabricInterface %s doesn't exist or mistyped. consider choose different interface name", srcDBInterfaceName));
        }

        try (Connection conn = iface.getDbConnection()) {
            PreparedStatement pre = conn.prepareStatement(srcDBQuery);
            if (pre != null) {
                pre.close();
            }
        } catch (Exception e) {
            throw new CdbmsException(String.format("Failed to prepare statement on Connection %s Sql <%s>: %s", srcDBInterfaceName, srcDBQuery, e.getMessage()));
        }
    }

    /**
     * Each non-empty affinity must resolve to at least one cluster node at LOCAL_QUORUM. The job
     * affinity is checked only for async batches, since sync batches never start a job.
     */
    private void validateAffinity(String jobAffinity, String affinity, boolean async) {
        if (!Util.isEmpty(affinity)) {
            List<FabricNode> nodes = FabricClusterAPI.getNodes(affinity, Consistency.LOCAL_QUORUM, null);
            if (Util.isEmpty(nodes)) {
                throw new IllegalArgumentException(String.format("No nodes found for the specified affinity: %s", affinity));
            }
        }

        if (async && !Util.isEmpty(jobAffinity)) {
            List<FabricNode> nodes = FabricClusterAPI.getNodes(jobAffinity, Consistency.LOCAL_QUORUM, null);
            if (Util.isEmpty(nodes)) {
                throw new IllegalArgumentException(String.format("No nodes found for the specified job affinity: %s", jobAffinity));
            }
        }
    }

    /**
     * Quotes each instance and joins them with commas, then drops the trailing comma. For example,
     * [1, 2] gives "'1','2'", and an empty array gives null.
     */
    private static String buildInstancesList(Object[] instancesList) {
        StringBuilder sb = new StringBuilder();
        for (Object i : instancesList) {
            sb.append("'").append(i).append("'").append(",");
        }
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : null;
    }
}
