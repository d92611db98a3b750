/*
 * Reports the batch-process items currently in work across the cluster. executeLocal lists this
 * node's items as rows of nine string-typed columns. coordinate distributes the same query to the
 * nodes and fails as a whole if any node returned an error. It then adds a placeholder row for
 * each unresponsive node and keeps the node rows whose command matches an optional
 * regular-expression filter.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.NodeDistributionResult;
import com.jaltenor.cdbms.NodesDistributionResult;
import com.jaltenor.cdbms.batchProcess.BatchProcessUtils;
import com.jaltenor.cdbms.batchProcess.ProcessItemResult;
import com.jaltenor.cdbms.batchProcess.local.LocalBatchProcessManager;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.FabricDistributedCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class BatchInProcessCommand extends FabricDistributedCommand<CommandDefinition.BATCH_IN_PROCESS> {

    private static final String[] columnsNames = {"Node", "Batch process id", "Entity id", "Lu type", "Duration (ms)", "Exeid", "Task id", "Command", "Notes"};
    private static final Type[] columnsTypes = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class};
    private static String UNRESPONSIVE_NODE = "Unresponsive";

    /**
     * Position of "Command" in columnsNames; coordinate reads node rows by this index, so it must
     * follow the column order.
     */
    private static final int COMMAND_COLUMN_INDEX = 7;

    @Override
    protected FabricResult executeLocal(FabricSession session,
                                        StatementParams<CommandDefinition.BATCH_IN_PROCESS> statementParams) {

        List<Object[]> rows = new ArrayList<>();
        FabricNode me = FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM);

        for (ProcessItemResult res : LocalBatchProcessManager.instance.getBatchProcessItemsInWork()) {
            // Notes is always empty here; coordinate uses that last column to mark unresponsive
            // nodes.
            Object[] r = new Object[]{
                    me.getGUID(),
                    BatchProcessUtils.batchProcessId(res.getBatchProcessId()),
                    res.getEntityId(),
                    res.getLuName(),
                    res.getTimeInWork(),
                    exeid(BatchProcessUtils.executionId(res.getBatchProcessId())),
                    res.taskId(),
                    res.getAdditionalData(),
                    ""
            };

            rows.add(r);
        }

        return FabricResult.simple(columnsNames, columnsTypes, rows);
    }

    /**
     * For example, "abcdefgh" becomes "abcde"; null and ids of up to 5 characters are returned
     * unchanged.
     */
    private static String exeid(String executionId) {
        // keep only the first 5 characters of the execution id
        if (executionId != null && executionId.length() > 5) {
            executionId = executionId.substring(0, 5);
        }
        return executionId;
    }

    @Override
    protected FabricResult coordinate(FabricSession session,
                                      StatementParams<CommandDefinition.BATCH_IN_PROCESS> statementParams) {
        session.doNotCreateJobsForDistributeLocalDc();

        NodesDistributionResult result = distribute(session, statementParams.query(), false);

        // Any node error aborts the whole command and wraps only the first exception.
        if (result.hasErrors()) {
            Exception e = result.getFirstException();
            throw new IllegalStateException("BATCH_IN_PROCESS command failed", e);
        }

        String filter = statementParams.first().string(CommandDefinition.BATCH_IN_PROCESS.FILTER);

        // String.matches tests the whole command, so the filter is wrapped to match anywhere:
        // "sync" becomes ".*sync.*". A filter already starting with ".*" is left as is, so
        // ".*sync" only matches commands ending in sync.
        if (!Util.isEmpty(filter)) {
            if (!filter.startsWith(".*")) {
                filter = ".*" + filter + ".*";
            }
        }

        List<Object[]> retResult = new ArrayList<>();
        for (NodeDistributionResult nr : result.getNodesResults()) {
            // An unresponsive node gets a row with only its GUID and the Notes marker; every other
            // column stays null.
            if (nr.isNodeResponsive() == false) {
                // unable to get information from the node
                FabricNode node = nr.getNode();
                Object[] row = new Object[columnsNames.length];
                row[columnsNames.length - 1] = UNRESPONSIVE_NODE;
                row[0] = node.getGUID();
                retResult.add(row);
                continue;
            }

            List<Object[]> rows = nr.getResultMessage().rows();
            for (Object[] r : rows) {
                String cmd = (String) r[COMMAND_COLUMN_INDEX];

                // Rows with an empty command are kept even when a filter is set.
                if (!Util.isEmpty(cmd)) {
                    if (!Util.isEmpty(filter)) {
                        if (!cmd.matches(filter)) {
                            continue;
                        }
                    }
                }
                retResult.add(r);
            }
        }

        return FabricResult.simple(columnsNames, columnsTypes, retResult);
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return EnumSet.of(PermissionActions.BATCH, PermissionActions.BATCH_READ);
    }
}
