package com.jaltenor.cdbms.batchProcess;

import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.stats.Stats;

import java.util.function.Supplier;

/**
 * The in-memory execution record of one entity of a batch process: its times, status, error,
 * results and node, and the hooks to cancel it and to read the task running it. The batch manager
 * shares it with the worker, which writes it under its monitor.
 */
public class ProcessItemResult {

    /**
     * Status of one entity; FAILED, COMPLETED and FATAL_FAILURE carry the JMX statistic they count
     * in.
     */
    public enum ProcessItemResultStatus {
        WAITING(null),
        IN_PROGRESS(null),
        COMPLETED(Stats.batchProcessCompletedSuccessfullyCounter),
        FAILED(Stats.batchProcessFailedCounter),
        FATAL_FAILURE(Stats.batchProcessFatalFailedCounter),
        REJECTED(null);

        private final Stats jmxStats;

        ProcessItemResultStatus(Stats jmxStats) {
            this.jmxStats = jmxStats;
        }

        /**
         * The constant of that name, in any case; throws IllegalArgumentException for another name.
         */
        public static ProcessItemResultStatus parse(String status) {
            return valueOf(status.trim().toUpperCase());
        }

        public boolean isFailureStatus() {
            return this == FAILED || this == FATAL_FAILURE || this == REJECTED;
        }

        /**
         * True once the entity is done with, successfully or not.
         */
        public boolean isFinalStatus() {
            return this != WAITING && this != IN_PROGRESS;
        }

        public Stats getJMXStats() {
            return jmxStats;
        }
    }

    private final String batchProcessId;
    private final String entityId;
    private final String luName;
    private final String additionalData;
    private ProcessItemResultStatus status = ProcessItemResultStatus.WAITING;
    private long startSyncTime;
    private long endSyncTime;
    private long startProcessTime;
    private long endProcessTime;
    private String error;
    private String resultsJSON;
    private String nodeId;
    private Boolean alreadyHandled = false;
    private Util.WrapProcedure cancelAction;
    private volatile boolean cancelled;
    private Supplier<Long> taskIdSupplier;

    public ProcessItemResult(String batchProcessId, String entityId, String luName, String additionalData) {
        this.batchProcessId = batchProcessId;
        this.entityId = entityId;
        this.luName = luName;
        this.additionalData = additionalData;
    }

    public String getBatchProcessId() {
        return batchProcessId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getLuName() {
        return luName;
    }

    public String getAdditionalData() {
        return additionalData;
    }

    public ProcessItemResultStatus getStatus() {
        return status;
    }

    public void setStatus(ProcessItemResultStatus status) {
        this.status = status;
    }

    public long getStartSyncTime() {
        return startSyncTime;
    }

    public long getEndSyncTime() {
        return endSyncTime;
    }

    public void setStartSyncTime(long startSyncTime) {
        this.startSyncTime = startSyncTime;
    }

    public void setEndSyncTime(long endSyncTime) {
        this.endSyncTime = endSyncTime;
    }

    public long getStartProcessTime() {
        return startProcessTime;
    }

    public void setStartProcessTime(long startProcessTime) {
        this.startProcessTime = startProcessTime;
    }

    /**
     * The end of the entity's processing: set by the batch manager, else the end of its run.
     */
    public long getEndProcessTime() {
        return endProcessTime != 0 ? endProcessTime : endSyncTime;
    }

    public void setEndProcessTime(long endProcessTime) {
        this.endProcessTime = endProcessTime;
    }

    /**
     * Milliseconds since the entity's run started; 0 before it started.
     */
    public long getTimeInWork() {
        if (startSyncTime == 0) {
            return 0;
        }
        return (endSyncTime == 0 ? Time.now() : endSyncTime) - startSyncTime;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getResultsJSON() {
        return resultsJSON;
    }

    public void setResultsJSON(String resultsJSON) {
        this.resultsJSON = resultsJSON;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Boolean getAlreadyHandled() {
        return alreadyHandled;
    }

    public void setAlreadyHandled(boolean alreadyHandled) {
        this.alreadyHandled = alreadyHandled;
    }

    /**
     * The action that stops the running entity; null when nothing runs.
     */
    public synchronized void setCancelAction(Util.WrapProcedure cancelAction) {
        this.cancelAction = cancelAction;
    }

    /**
     * Marks the entity cancelled and runs the current cancel action, if any; a failing action is
     * logged.
     */
    public void cancel() {
        Util.WrapProcedure action;
        synchronized (this) {
            cancelled = true;
            action = cancelAction;
        }
        if (action != null) {
            Util.safeExecution(action);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setTaskIdSupplier(Supplier<Long> taskIdSupplier) {
        this.taskIdSupplier = taskIdSupplier;
    }

    /**
     * Id of the task running the entity, or -1 when none runs it.
     */
    public long taskId() {
        Supplier<Long> supplier = taskIdSupplier;
        return supplier == null ? -1L : supplier.get();
    }
}
