/*
 * Builds a summary table for one batch process. Each DC contributes one row per node followed by
 * one row for the DC, and a final Cluster row closes the table. fillMetaData builds the columns:
 * fixed text columns, then one column per aggregated-result key, then three rate columns. Each row
 * is filled in exactly that order, so row construction and fillMetaData must change together. A
 * batch that is still waiting for a job gets a single placeholder row instead.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.batchProcess.BatchProcessDetails;
import com.jaltenor.cdbms.batchProcess.BatchProcessStatus;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BatchProcessSummaryCommand extends SimpleFabricCommand<CommandDefinition.BATCH_SUMMARY> {

    @Override
    public FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.BATCH_SUMMARY> statementParams) throws SQLException {
        StatementParamsFrame<CommandDefinition.BATCH_SUMMARY> map = statementParams.first();
        String bId = map.string(CommandDefinition.BATCH_SUMMARY.BATCH_ID);
        BatchProcessDetails bpDetails = new BatchProcessDetails(bId);
        if (!bpDetails.isBatchProcessExists()) {
            throw new CdbmsException(String.format("Batch process with id '%s' was not found", bId));
        }
        // A waiting batch returns a placeholder row early, before any per-node data is read.
        if (bpDetails.isWaitingForJob()) {
            return waitingForJobResult(bpDetails);
        }

        ArrayList<String> columns = new ArrayList<>();
        ArrayList<Type> columnsTypes = new ArrayList<>();
        List<Object[]> rows = new LinkedList<>();

        // The keys of the cluster-wide aggregated map set the order of the aggregated columns.
        // Every row reads its values in this same list order so they line up with the headers.
        Map<String, Number> aggregatedData = bpDetails.getAggregatedResults();
        List<String> aggregatedOrderedKeys = new ArrayList<>();
        aggregatedData.keySet().forEach(k -> aggregatedOrderedKeys.add(k));

        fillMetaData(columns, columnsTypes, aggregatedOrderedKeys);

        List<String> dcs = bpDetails.getOrderedDCList();

        for (String dcName : dcs) {
            List<String> nodes = bpDetails.getOrderedNodesPerDcList(dcName);
            for (String node : nodes) {
                ArrayList<Object> singleRowData = new ArrayList<>();

                // In node and DC rows, the Status column is blank and the Total column is "--".
                // The start, end, duration and remaining-duration values are batch-wide, so they
                // repeat in every row.
                singleRowData.add("Node");
                singleRowData.add(node);
                singleRowData.add("");
                singleRowData.add(bpDetails.getStartTimeString());
                singleRowData.add(bpDetails.getEndTimeString());
                singleRowData.add(bpDetails.getDurationString());
                singleRowData.add(bpDetails.getRemainingDurationString());

                int remaining = bpDetails.getRemainingEntitiesByNode(node);
                // stringifyNumber turns Integer.MAX_VALUE into "UNKNOWN" and a negative count into
                // a lower bound, so -120 shows as ">120".
                singleRowData.add(isFinal(bpDetails) && remaining == 0 ? "0" : stringifyNumber(remaining));

                singleRowData.add("--");

                singleRowData.add(String.valueOf(bpDetails.getCompletedSuccessfullyByNode(node)));
                singleRowData.add(String.valueOf(bpDetails.getFailedByNode(node)));

                // normalize puts 0L for each cluster key that the node map lacks, so every
                // aggregated column has a value. Node keys outside the cluster key list are
                // ignored because only listed keys are read.
                Map<String, Number> singleAggregatedData = normalize(bpDetails.getAggregatedResultsByNode(node) , aggregatedOrderedKeys);
                aggregatedOrderedKeys.forEach(k -> singleRowData.add(singleAggregatedData.get(k)));

                // The current and average rates are also formatted with toPercentageString.
                singleRowData.add(BatchProcessDetails.toPercentageString(bpDetails.getCompletedPercentageByNode(node)));
                singleRowData.add(BatchProcessDetails.toPercentageString(bpDetails.getHandledPerSecByNodeCurr(node)));
                singleRowData.add(BatchProcessDetails.toPercentageString(bpDetails.getHandledPerSecByNodeAvg(node)));

                rows.add(singleRowData.toArray());
            }

            // The DC row is added right after the rows of its own nodes.
            ArrayList<Object> singleRowData = new ArrayList<>();

            singleRowData.add("DC");
            singleRowData.add(dcName);
            singleRowData.add("");
            singleRowData.add(bpDetails.getStartTimeString());
            singleRowData.add(bpDetails.getEndTimeString());
            singleRowData.add(bpDetails.getDurationString());
            singleRowData.add(bpDetails.getRemainingDurationString());

            // The DC's remaining count uses the same zero and "UNKNOWN" rendering as the node
            // rows.
            int remaining = bpDetails.getRemainingEntitiesByDC(dcName);
            singleRowData.add(isFinal(bpDetails) && remaining == 0 ? "0" : stringifyNumber(remaining));

            singleRowData.add("--");

            singleRowData.add(String.valueOf(bpDetails.getCompletedSuccessfullyByDC(dcName)));
            singleRowData.add(String.valueOf(bpDetails.getFailedByDC(dcName)));

            Map<String, Number> singleAggregatedData = normalize(bpDetails.getAggregatedResultsByDC(dcName) , aggregatedOrderedKeys);
            aggregatedOrderedKeys.forEach(k -> singleRowData.add(singleAggregatedData.get(k)));

            singleRowData.add(BatchProcessDetails.toPercentageString(bpDetails.getCompletedPercentageByDC(dcName)));
            singleRowData.add(BatchProcessDetails.toPercentageString(bpDetails.getHandledPerSecByDCCurr(dcName)));
            singleRowData.add(BatchProcessDetails.toPercentageString(bpDetails.getHandledPerSecByDCAvg(dcName)));

            rows.add(singleRowData.toArray());
        }


        // The Cluster row is the only one that carries the batch status and the computed total to
        // handle.
        ArrayList<Object> singleRowData = new ArrayList<>();

        singleRowData.add("Cluster");
        singleRowData.add("--");
        singleRowData.add(bpDetails.getBatchProcessStatus());
        singleRowData.add(bpDetails.getStartTimeString());
        singleRowData.add(bpDetails.getEndTimeString());
        singleRowData.add(bpDetails.getDurationString());
        singleRowData.add(bpDetails.getRemainingDurationString());

        int remaining = bpDetails.getRemainingTotalEntities();
        singleRowData.add(isFinal(bpDetails) && remaining == 0 ? "0" : stringifyNumber(remaining));

        singleRowData.add(stringifyTotalToHandle(bpDetails));

        singleRowData.add(String.valueOf(bpDetails.getTotalCompletedSuccessfully()));
        singleRowData.add(String.valueOf(bpDetails.getTotalFailed()));

        // The cluster map needs no normalize because the ordered keys were taken from it.
        aggregatedOrderedKeys.forEach(k -> singleRowData.add(aggregatedData.get(k)));

        singleRowData.add(BatchProcessDetails.toPercentageString(bpDetails.getCompletedPercentageTotal()));
        singleRowData.add(BatchProcessDetails.toPercentageString(bpDetails.getHandledPerSecTotalCurr()));
        singleRowData.add(BatchProcessDetails.toPercentageString(bpDetails.getHandledPerSecTotalAvg()));

        rows.add(singleRowData.toArray());

        return FabricResult.simple(columns.toArray(new String[columns.size()]),
                columnsTypes.toArray(new Type[columnsTypes.size()]), rows);
    }

    /**
     * The placeholder row holds Level, Name and the WAITING_FOR_JOB status, then 11 zeros. That
     * makes 14 values, matching the 14 columns that fillMetaData produces with no aggregated keys.
     */
    private FabricResult waitingForJobResult(BatchProcessDetails bpDetails) {
        ArrayList<String> columns = new ArrayList<>();
        ArrayList<Type> columnsTypes = new ArrayList<>();
        Object[] r = new Object[]{"Cluster", "--", BatchProcessStatus.WAITING_FOR_JOB
                , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        List<Object[]> rows = new LinkedList<>();
        rows.add(r);
        fillMetaData(columns, columnsTypes, Collections.emptyList());
        return FabricResult.simple(columns.toArray(new String[columns.size()]),
                columnsTypes.toArray(new Type[columnsTypes.size()]), rows);
    }

    /**
     * The caller's map is changed in place and returned. Each missing key gets 0L, so a node with
     * no "x" entry shows 0 under column "x".
     */
    private Map<String, Number> normalize(Map<String, Number> aggregated, List<String> normalizedKeys) {
        normalizedKeys.forEach(k -> {
            if (!aggregated.containsKey(k)){
                aggregated.put(k, 0L);
            }
        });
        return aggregated;
    }

    /**
     * A batch counts as final when its status is not active.
     */
    private static boolean isFinal(BatchProcessDetails details) {
        BatchProcessStatus status = BatchProcessStatus.valueOf(details.getBatchProcessStatus());
        return !status.isActive();
    }

    private void fillMetaData(ArrayList<String> columns, ArrayList<Type> columnsTypes, List<String> aggregatedOrderedKeys) {
        columns.add("Level");
        columnsTypes.add(String.class);
        columns.add("Name");
        columnsTypes.add(String.class);
        columns.add("Status");
        columnsTypes.add(String.class);

        columns.add("Start time");
        columnsTypes.add(String.class);
        columns.add("End time");
        columnsTypes.add(String.class);
        columns.add("Duration");
        columnsTypes.add(String.class);
        columns.add("Remaining dur.");
        columnsTypes.add(String.class);

        columns.add("Remaining");
        columnsTypes.add(String.class);
        columns.add("Total");
        columnsTypes.add(String.class);

        columns.add("Succeeded");
        columnsTypes.add(String.class);
        columns.add("Failed");
        columnsTypes.add(String.class);

        // The aggregated columns are declared as Integer, one for each key in the given order.
        aggregatedOrderedKeys.forEach(k -> {
            columns.add(k);
            columnsTypes.add(Integer.class);
        });

        columns.add("% Completed");
        columnsTypes.add(String.class);
        columns.add("Ent./sec (pace)");
        columnsTypes.add(String.class);
        columns.add("Ent./sec (avg.)");
        columnsTypes.add(String.class);
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        // The command declares both BATCH and BATCH_READ as its required permissions.
        return EnumSet.of(PermissionActions.BATCH, PermissionActions.BATCH_READ);
    }

    /**
     * A positive total is shown as it is. A non-positive total is read as a negated partial count.
     * If the estimate is larger, the estimate is shown. Otherwise t = -total + handled, which a
     * DONE batch shows as a plain number and any other batch shows as a lower bound. For example,
     * total -100, handled 30 and estimate 50 give t = 130, shown as "130" when DONE and ">130"
     * otherwise. An estimate of 200 would show "200".
     */
    private String stringifyTotalToHandle(BatchProcessDetails details){
        //If we have total, use it
        if(details.getTotalInstancesToHandle()>0){
            return stringifyNumber(details.getTotalInstancesToHandle());
        }else{//In case of negative result, need to parse it and add the entities count
            //But only in case the estimated is actually greater
            if(details.estimatedEntitiesCount()>Math.abs(details.getTotalInstancesToHandle())) {
                return  stringifyNumber(details.estimatedEntitiesCount());
            }

            //Otherwise, the total we got is actually already right
            int t = (-details.getTotalInstancesToHandle() + details.getTotalHandled());
            if(BatchProcessStatus.DONE.name().equals(details.getBatchProcessStatus())){
                return  stringifyNumber(Math.abs(t));
            }
            //Mark to know that just estimated
            return stringifyNumber(-t);
        }
    }

    /**
     * Zero gives "0", Integer.MAX_VALUE gives "UNKNOWN", a negative n gives ">" followed by -n,
     * and any other value is shown as plain digits.
     */
    private static String stringifyNumber(int remain) {
        if (remain == 0 ) {
            return "0";
        }
        if (remain == Integer.MAX_VALUE){
            return "UNKNOWN";
        }
        // Negative values are shown as a lower bound
        return (remain < 0 ? (">" + -remain) : "" + remain);
    }
}
