/*
 * Runs one step of a local batch process and always returns its current results as rows in ten
 * fixed columns. The request's parameters pick the step. When a second parameter frame carries
 * entities and a local batch is cached for the execution id, the entities are queued in buckets
 * for asynchronous processing. Otherwise, a non-empty LU name starts a new local batch process. In
 * any other case, the call waits until any unit completes. The command declares no required
 * permissions.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.batchProcess.BatchProcessConfig;
import com.jaltenor.cdbms.batchProcess.local.LocalBatchProcess;
import com.jaltenor.cdbms.batchProcess.local.LocalBatchProcessManager;
import com.jaltenor.cdbms.commonArea.RefSyncSessionState;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.batchProcess.LocalBatchProcessUnitExecutor;
import com.jaltenor.fabric.session.batchProcess.LocalBatchProcessUnitState;
import com.jaltenor.fabric.session.command.core.FabricCommand;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BatchProcessUnitCommand extends SimpleFabricCommand<CommandDefinition.BATCH_PROCESS_UNIT> {

    /**
     * The configuration is loaded once, when the class initializes. Its MAX_BATCH_SIZE_PROCESSING
     * caps how many entities go into one asynchronous bucket.
     */
    private static final BatchProcessConfig config = Configurator.load(BatchProcessConfig.class);

    /**
     * COLS and COLS_TYPES are parallel arrays, and every returned row must match them. Only the
     * last column is Boolean.
     */
    private static final String[] COLS = {"BATCH_ID", "LU", "IID", "STATUS", "START_PROCESS_TIME"
            , "END_PROCESS_TIME", "EXCEPTION", "RESULTS_JSON", "NODE_ID_RESP_HEADER", "ALREADY_SYNCED_RESP_HEADER"};
    private static final Type[] COLS_TYPES = {String.class, String.class, String.class, String.class
            , String.class, String.class, String.class, String.class, String.class, Boolean.class};


    public BatchProcessUnitCommand() {
        super(COLS, COLS_TYPES);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.BATCH_PROCESS_UNIT> statementParams) {
        // Parse the request and pick required arguments
        StatementParamsFrame<CommandDefinition.BATCH_PROCESS_UNIT> first = statementParams.first();
        String batchProcessExecutionId = first.string(CommandDefinition.BATCH_PROCESS_UNIT.BATCH_ID);
        // Entities are read only from the second parameter frame. A single-frame request never
        // enters the entity branch.
        Object[] entitiesObj = statementParams.params().size() > 1 ? statementParams.params().get(1).array(CommandDefinition.BATCH_PROCESS_UNIT.ENTITIES) : null;

        // All frames are flattened into a name-to-value map, and the LU name and command are read
        // from it.
        Map<String, String> paramsMap = FabricCommand.flatNameValue(statementParams.params());
        String luName = paramsMap.get(CommandDefinition.BATCH_PROCESS_UNIT.LU_NAME.toString());
        String fabricCommand = paramsMap.get(CommandDefinition.BATCH_PROCESS_UNIT.COMMAND.toString());
        // Entities are processed only when a local batch is already cached for this execution id.
        // Without one, the request falls through to the LU-name or wait branch.
        LocalBatchProcess cached = LocalBatchProcessManager.instance.getLocalBatchProcess(batchProcessExecutionId);
        if (entitiesObj != null && entitiesObj.length > 0 && cached != null) {
            // PROCESS ENTITIES SIGNAL
            List<LocalBatchProcessUnitState> bucket = new ArrayList<>(config.MAX_BATCH_SIZE_PROCESSING);
            // The command stored with the cached batch overrides any command given in this
            // request.
            fabricCommand = cached.getFabricCommand();
            int count = 0;
            // The session scope and user are serialized once and shared by every unit state in
            // every bucket.
            String ser = session.serialize(Session.SerializeProperties.SCOPE, Session.SerializeProperties.USER);
            for (Object entityId : entitiesObj) {
                // A full bucket is flushed before the next entity is added. With a maximum of 3
                // and 7 entities, buckets of 3 and 3 are sent in the loop, and 1 more is sent
                // after it.
                if (count == config.MAX_BATCH_SIZE_PROCESSING) {
                    // The bucket is copied into a separate variable for the lambda because the
                    // bucket variable is reassigned on the next line.
                    List<LocalBatchProcessUnitState> finalBucket = bucket;
                    LocalBatchProcessManager.instance.processEntityAsync(r -> new LocalBatchProcessUnitExecutor(finalBucket, r),
                            batchProcessExecutionId, finalBucket.stream().map(b -> b.entityId()).toList());
                    count = 0;
                    // reset batches
                    bucket = new ArrayList<>(config.MAX_BATCH_SIZE_PROCESSING);
                }
                count++;
                // Each entity id is cast to String, so entities of any other type throw
                // ClassCastException. The is_resume flag is read from the session scope for each
                // entity.
                LocalBatchProcessUnitState state = new LocalBatchProcessUnitState((String) entityId, cached.getBatchProcessId(), batchProcessExecutionId, ser, fabricCommand, session.scope().bool("is_resume"));
                bucket.add(state);
            }
            // The last, possibly partial, bucket is submitted after the loop. It holds at least
            // one entity because this branch requires a non-empty array.
            List<LocalBatchProcessUnitState> finalBucket = bucket;
            LocalBatchProcessManager.instance.processEntityAsync(r -> new LocalBatchProcessUnitExecutor(finalBucket, r), batchProcessExecutionId, finalBucket.stream().map(b -> b.entityId()).toList());
        } else if (!Util.isEmpty(luName)) {
            // NEW BATCH SIGNAL
            RefSyncSessionState sessionRefState = new RefSyncSessionState(session.scope().map(Options.REF_SYNC_STATE.name(), Long.class));
            LocalBatchProcessManager.instance.startLocalBatchProcess(session.connection(),
                    sessionRefState, luName, batchProcessExecutionId, fabricCommand);
        } else {
            // TASKS EXECUTOR ASK FOR RESULTS SIGNAL
            LocalBatchProcessManager.instance.waitForAnyCompletion(batchProcessExecutionId);
        }

        // GET BATCH OPERATION RESULTS
        return LocalBatchProcessManager.instance.getBatchProcessResults(batchProcessExecutionId).stream().map(result -> {
            // A null result becomes a row of ten nulls so the row width still matches COLS.
            if (result == null) {
                return new Object[]{null, null, null, null, null, null, null, null, null, null};
            } else
                return new Object[]{batchProcessExecutionId, result.getLuName(), result.getEntityId(), result.getStatus().toString()
                        , String.valueOf(result.getStartProcessTime()), String.valueOf(result.getEndProcessTime())
                        , result.getError(), result.getResultsJSON(), result.getNodeId(), result.getAlreadyHandled()};
        }).toList();

    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        // An empty set means no permission is checked for this command.
        return Collections.emptySet();
    }

}
