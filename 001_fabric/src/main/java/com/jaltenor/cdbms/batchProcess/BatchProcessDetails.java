package com.jaltenor.cdbms.batchProcess;

import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The stored state of one batch process and the figures computed from it: totals, per node and
 * per data centre counts, rates, times and aggregated results.
 */
public class BatchProcessDetails {

    /**
     * The batch's stored data.
     */
    public static class BatchProcessData {
        public String batchProcessId;
        public String executionId;
        public String batchProcessCommand;
        public String fabricCommand;
        public String luName;
        public Map<String, String> args;
        public String error;
        public String extraStats;
        public Instant creationDate;
        public Instant startDate;
    }

    /**
     * Loads the batch with that id.
     */
    public BatchProcessDetails(String batchProcessId) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Builds the details from a row of the batch-process table.
     */
    public BatchProcessDetails(InternalDbResult.InternalDbRow row) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * A number as a percentage text.
     */
    public static String numbToParentageString(Number number) {
        throw new UnsupportedOperationException("gap");
    }

    public static String numbToParentageString(Number number, boolean withSign) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isBatchProcessExists() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isWaitingForJob() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The stored status, a BatchProcessStatus name.
     */
    public String getBatchProcessStatus() {
        throw new UnsupportedOperationException("gap");
    }

    public BatchProcessData getBatchProcessData() {
        throw new UnsupportedOperationException("gap");
    }

    public Date getStartTime() {
        throw new UnsupportedOperationException("gap");
    }

    public Date getEndTime() {
        throw new UnsupportedOperationException("gap");
    }

    public String getStartTimeString() {
        throw new UnsupportedOperationException("gap");
    }

    public String getEndTimeString() {
        throw new UnsupportedOperationException("gap");
    }

    public String getDurationString() {
        throw new UnsupportedOperationException("gap");
    }

    public String getRemainingDurationString() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Entities to handle; negative while the entity list is still being generated.
     */
    public int getTotalInstancesToHandle() {
        throw new UnsupportedOperationException("gap");
    }

    public int getTotalHandled() {
        throw new UnsupportedOperationException("gap");
    }

    public int estimatedEntitiesCount() {
        throw new UnsupportedOperationException("gap");
    }

    public int getTotalCompletedSuccessfully() {
        throw new UnsupportedOperationException("gap");
    }

    public int getTotalFailed() {
        throw new UnsupportedOperationException("gap");
    }

    public int getRemainingTotalEntities() {
        throw new UnsupportedOperationException("gap");
    }

    public double getCompletedPrecentageTotal() {
        throw new UnsupportedOperationException("gap");
    }

    public double getHandledPerSecTotalCurr() {
        throw new UnsupportedOperationException("gap");
    }

    public double getHandledPerSecTotalAvg() {
        throw new UnsupportedOperationException("gap");
    }

    public Map<String, Number> getAggregatedResults() {
        throw new UnsupportedOperationException("gap");
    }

    public Map<String, Number> getAggregatedResultsByNode(String node) {
        throw new UnsupportedOperationException("gap");
    }

    public Map<String, Number> getAggregatedResultsByDC(String dc) {
        throw new UnsupportedOperationException("gap");
    }

    public List<String> getOrderedDCList() {
        throw new UnsupportedOperationException("gap");
    }

    public List<String> getOrderedNodesPerDcList(String dc) {
        throw new UnsupportedOperationException("gap");
    }

    public int getRemainingEntitiesByNode(String node) {
        throw new UnsupportedOperationException("gap");
    }

    public int getRemainingEntitiesByDC(String dc) {
        throw new UnsupportedOperationException("gap");
    }

    public int getCompletedSuccessfullyByNode(String node) {
        throw new UnsupportedOperationException("gap");
    }

    public int getCompletedSuccessfullyByDC(String dc) {
        throw new UnsupportedOperationException("gap");
    }

    public int getFailedByNode(String node) {
        throw new UnsupportedOperationException("gap");
    }

    public int getFailedByDC(String dc) {
        throw new UnsupportedOperationException("gap");
    }

    public double getCompletedPercentageByNode(String node) {
        throw new UnsupportedOperationException("gap");
    }

    public double getCompletedPercentageByDC(String dc) {
        throw new UnsupportedOperationException("gap");
    }

    public double getHandledPerSecByNodeCurr(String node) {
        throw new UnsupportedOperationException("gap");
    }

    public double getHandledPerSecByNodeAvg(String node) {
        throw new UnsupportedOperationException("gap");
    }

    public double getHandledPerSecByDCCurr(String dc) {
        throw new UnsupportedOperationException("gap");
    }

    public double getHandledPerSecByDCAvg(String dc) {
        throw new UnsupportedOperationException("gap");
    }
}
