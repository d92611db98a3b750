package com.jaltenor.cdbms.batchProcess;

import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.util.List;
import java.util.Map;

/**
 * Entry points of the batch-process engine: its table access, and the start, cancel, pause and
 * argument reload of batches.
 */
public class BatchProcessAPI {
    private BatchProcessAPI() {
    }

    /**
     * Access to the batch-process tables of the system DB.
     */
    public interface Dao {
        void createNewBatchProcess(String command, long creationTime, String luName, String status, String user, String batchProcessId, String argsJson);

        void deleteBatchProcess(String batchProcessId);

        void updateBatchProcessArguments(String batchProcessId, String argsJson);

        void updateBatchProcessStatus(String batchProcessId, String status);

        InternalDbResult getAllBatchProcessesInfo(boolean includeArchived);

        InternalDbResult getBatchProcessFailures(String batchProcessId);

        InternalDbResult getBatchProcessEntitiesList(String batchProcessId, List<String> entityIds);

        InternalDbResult getBatchProcessEntitiesList(String batchProcessId, int limit);

        /**
         * The stored row of one entity (status, start_time, end_time, results, nodeid), or null.
         */
        InternalDbResult.InternalDbRow getEntityData(String batchProcessId, String entityId);
    }

    public static Dao dao() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Runs a batch synchronously on this session; null when no statistics were collected.
     */
    public static BatchProcessStatisticsCollector startBatchProcess(FabricSession session, Map<String, String> args) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Cancels the batch's units running on this node.
     */
    public static void cancelLocalBachProcess(String batchProcessId) {
        throw new UnsupportedOperationException("gap");
    }

    public static void cancelBatchProcessLocalUnits(String batchProcessId) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Cancels the batch cluster-wide; false when the batch id is not found.
     */
    public static boolean cancelBachProcess(String batchProcessId, FabricSession session) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Pauses the batch cluster-wide; false when the batch id is not found.
     */
    public static boolean pauseBachProcess(String batchProcessId, FabricSession session) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Reloads the stored arguments of a batch running on this node; false when none runs here.
     */
    public static boolean reloadLocalBatchProcessArguments(String batchProcessId) {
        throw new UnsupportedOperationException("gap");
    }
}
