/*
 * Runs a list of batch-process units one after another on one internal Fabric session and writes
 * each outcome into the matching entry of a parallel results list. For each unit, a resumed unit
 * first checks the stored entity data. The unit then loads its session scope and runs its Fabric
 * command with the entity id as the only parameter. The first result row is stored as JSON. The
 * current unit is kept in fields so the helpers can reach it. The cancel action and task-id
 * supplier placed on each result let other threads abort or watch the running command.
 */
package com.jaltenor.fabric.session.batchProcess;

import com.jaltenor.cdbms.batchProcess.BatchProcessAPI;
import com.jaltenor.cdbms.batchProcess.ProcessItemResult;
import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sqlite.SQLiteErrorCode;

public class LocalBatchProcessUnitExecutor implements Runnable {
    private static final Log logger = Log.a(LocalBatchProcessUnitExecutor.class);

    /**
     * Parallel to results: entry i of each list describes the same unit, so results must hold at
     * least as many entries as unitStates.
     */
    private final List<LocalBatchProcessUnitState> unitStates;
    private final List<ProcessItemResult> results;

    /**
     * Set at the top of each loop pass and read by prepare, needToSync and setCancelAction;
     * nothing guards them, so two concurrent run calls on one instance would overwrite each
     * other's current unit.
     */
    private LocalBatchProcessUnitState currentUnitState;
    private ProcessItemResult currentProcessItemResult;

    public LocalBatchProcessUnitExecutor(List<LocalBatchProcessUnitState> unitStates, List<ProcessItemResult> results) {
        this.unitStates = unitStates;
        this.results = results;
    }

    /**
     * Called after updateSession has loaded the unit's own scope, so these flags override it; the
     * in-process flag is turned off again in the finally around the query.
     */
    private void prepare(Session session) {
        session.scope().put(Options.LATEST_BATCH.name(), currentUnitState.batchProcessId());
        session.scope().put(Options.SKIP_VERIFY_REF_SYNC.name(), true);
        session.scope().put(Options.IS_IN_BATCH_PROCESS_PROCESS.name(), true);
        setCancelAction(session);
    }

    @Override
    public void run() {
        Util.rte(() -> {

            String currThreadName = Thread.currentThread().getName();
            // One session serves every unit, and session.reset at the end of each pass clears it
            // between units. A failure to connect, or any exception escaping the loop, ends up in
            // the catch below.
            try (FabricSession session = (FabricSession) FabricSessionService.connectInternal(null)) {
                for (int i = 0; i < unitStates.size(); i++) {
                    currentUnitState = unitStates.get(i);
                    currentProcessItemResult = results.get(i);

                    logger.debug("Execute batch unit on {}.{} (batchId: {})", currentProcessItemResult.getLuName(),
                            currentUnitState.entityId(), currentUnitState.batchProcessExecutionId());

                    // Example: execution e1, LU Customer, entity 42 and thread id 17 give
                    // bpu:e1_Customer.42_tid:17; the outer finally restores the original name.
                    Thread.currentThread().setName("bpu:%s_%s.%s_tid:%s"
                            .formatted(currentUnitState.batchProcessExecutionId(), currentProcessItemResult.getLuName(),
                                    currentUnitState.entityId(), Thread.currentThread().threadId()));

                    currentProcessItemResult.setStartSyncTime(Time.now());
                    String error = "";
                    boolean isResume = currentUnitState.resume();
                    // A fresh unit always runs; a resumed unit runs only if needToSync finds no
                    // final, non-failure record for it.
                    boolean needsToBeSync = true;
                    if (isResume) { // check if needs to be synced
                        needsToBeSync = needToSync();
                    }

                    // Starts as FAILED, so any path that does not reach the end of the query
                    // reports failure.
                    ProcessItemResult.ProcessItemResultStatus executionStatus = ProcessItemResult.ProcessItemResultStatus.FAILED;
                    if (needsToBeSync) {
                        currentProcessItemResult.setCancelAction(null);
                        // A unit cancelled before it starts skips the command and is recorded as
                        // FAILED with an empty error.
                        if (!currentProcessItemResult.isCancelled()) {
                            try {
                                session.updateSession(currentUnitState.sessionScope(), false);
                                Stats.workerThreads.hit("LocalBatchProcessUnitExecute");
                                prepare(session);
                                try (PreparedStatement prep = session.prepareStatement(currentUnitState.fabricCommand())) {
                                    prep.setObject(1, currentUnitState.entityId());

                                    // While the query runs, this returns the first id on the
                                    // session's command stack, or -1 when the stack is empty.
                                    currentProcessItemResult.setTaskIdSupplier(() -> {
                                        List<Long> tasks = session.getCommandStack();
                                        return Util.isEmpty(tasks) ? -1L : tasks.get(0);
                                    });

                                    try (ResultSet resultSet = prep.executeQuery()) {
                                        currentProcessItemResult.setResultsJSON(Json.get().toJson(toMap(resultSet)));
                                    }

                                    executionStatus = ProcessItemResult.ProcessItemResultStatus.COMPLETED;

                                } finally {
                                    // Runs even when the query throws, so observers stop seeing
                                    // this unit's supplier and the in-process flag is switched
                                    // off.
                                    currentProcessItemResult.setTaskIdSupplier(null);
                                    session.scope().put(Options.IS_IN_BATCH_PROCESS_PROCESS.name(), false);
                                }
                            } catch (Exception e) {
                                executionStatus = ProcessItemResult.ProcessItemResultStatus.FAILED;
                                // Cancellation is checked first, so an exception caused by the
                                // abort is reported as Cancelled, not as a failure or a fatal
                                // failure.
                                if (currentProcessItemResult.isCancelled()) {
                                    error = "Cancelled";
                                    logger.warn("LocalBatchProcessUnitExecute entity {}.{} was stopped",
                                            currentProcessItemResult.getLuName(), currentUnitState.entityId());
                                } else {
                                    if (isFatalError(e))
                                        executionStatus = ProcessItemResult.ProcessItemResultStatus.FATAL_FAILURE;
                                    error = e.getMessage();
                                    logger.error("LocalBatchProcessUnit Execute on entity %s.%s failed".formatted(currentProcessItemResult.getLuName(),
                                            currentUnitState.entityId()), e);
                                }
                            } finally {
                                // Lowers the worker-thread counter raised before the command,
                                // whether the command succeeded or threw.
                                Stats.workerThreads.hit("LocalBatchProcessUnitExecute", -1L);
                            }
                        }
                        // The final fields are written while holding the result's monitor, the
                        // same lock needToSync takes, so code that locks the result sees them as
                        // one update.
                        synchronized (currentProcessItemResult) {
                            currentProcessItemResult.setEndSyncTime(Time.now());
                            currentProcessItemResult.setError(error);
                            currentProcessItemResult.setNodeId(currentUnitState.getNodeId());
                            executionStatus.getJMXStats().hit(currentProcessItemResult.getLuName(),
                                    (currentProcessItemResult.getEndProcessTime() - currentProcessItemResult.getStartProcessTime()));
                            currentProcessItemResult.setStatus(executionStatus);
                        }
                        logger.debug("LocalBatchProcessUnitExecute instance {}.{} done",
                                currentProcessItemResult.getLuName(), currentUnitState.entityId());
                    }
                    currentProcessItemResult.setCancelAction(null);
                    // Runs for every unit, including resumed units that needed no sync.
                    session.reset();
                }
            } catch (Exception ex) {
                logger.error("Failed to open FabricSession", ex);
                // Every result in the list is marked FAILED here, including those already finished
                // in this run, and each gets the first unit's node id.
                for (ProcessItemResult res : results) {
                    ProcessItemResult.ProcessItemResultStatus executionStatus = ProcessItemResult.ProcessItemResultStatus.FAILED;
                    res.setEndSyncTime(Time.now());
                    res.setError("Failed to open FabricSession");
                    res.setNodeId(unitStates.getFirst().getNodeId());
                    executionStatus.getJMXStats().hit(res.getLuName(), (res.getEndProcessTime() - res.getStartProcessTime()));
                    res.setStatus(executionStatus);
                    res.setCancelAction(null);

                }
            } finally {
                Thread.currentThread().setName(currThreadName);
            }
        });
    }


    /**
     * Only the first row is turned into a map keyed by column label. An empty result gives an
     * empty map, and a repeated label keeps the last column's value.
     */
    private static Map<String, Object> toMap(ResultSet resultSet) throws SQLException {
        Map<String, Object> resMap = new HashMap<>();
        if (resultSet.next()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            for (int colIndex = 1; colIndex <= metaData.getColumnCount(); colIndex++) {
                resMap.put(metaData.getColumnLabel(colIndex), resultSet.getObject(colIndex));
            }
        }
        return resMap;
    }

    /**
     * Reads the stored record for this batch and entity. A missing or empty record, a failure
     * status or any non-final status means the unit runs again; only a final, non-failure status
     * counts as done.
     */
    private boolean needToSync() {
        try {
            final String bId = currentUnitState.batchProcessId();
            InternalDbResult.InternalDbRow entityData = BatchProcessAPI.dao().getEntityData(bId, currentUnitState.entityId());
            if (entityData == null || entityData.isEmpty()) {
                return true;
            }
            ProcessItemResult.ProcessItemResultStatus status = ProcessItemResult.ProcessItemResultStatus.parse(entityData.getValue("status"));
            if (status.isFailureStatus() || !status.isFinalStatus()) {
                return true;
            }

            // Copies the stored times, results and status into the result and marks it already
            // handled. The local node id is used when the stored one is empty.
            synchronized (currentProcessItemResult) {
                currentProcessItemResult.setAlreadyHandled(true);
                currentProcessItemResult.setStartSyncTime(ParamConvertor.toDate(entityData.get("start_time")).getTime());
                currentProcessItemResult.setEndSyncTime(ParamConvertor.toDate(entityData.get("end_time")).getTime());
                currentProcessItemResult.setResultsJSON(entityData.getValue("results"));
                String n = entityData.getValue("nodeid");
                currentProcessItemResult.setNodeId(Util.isEmpty(n) ? currentUnitState.getNodeId() : n);
                currentProcessItemResult.setStatus(status);
            }
            return false;
        } catch (Exception ex) {
            logger.error("Failed to get entity existing status", ex);
            return true;
        }
    }


    private void setCancelAction(Session session) {
        // Installed after the session is prepared. Runnable::run makes any task handed to the
        // abort run at once on the cancelling thread.
        currentProcessItemResult.setCancelAction(() -> session.abort(Runnable::run));
    }

    /**
     * Only the direct cause is checked for an SQLite full-database code; any other exception is
     * judged by its own message text.
     */
    private static boolean isFatalError(Exception e) {
        if (e.getCause() instanceof SQLException sqlEx) {
            return sqlEx.getErrorCode() == SQLiteErrorCode.SQLITE_FULL.code;
        } else {
            return e.getMessage() != null && e.getMessage().contains("No space left on device");
        }
    }
}
