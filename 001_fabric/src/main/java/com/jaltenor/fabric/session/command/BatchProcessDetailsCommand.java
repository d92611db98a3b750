/*
 * Answers a batch-details query in one of two ways. When the sort-by-process-time flag is set, it
 * reads the batch's extra-stats JSON and returns its slowest processed entities, largest time
 * first. Otherwise it reads the entity rows of one batch process. It then filters them by an
 * optional status and an optional affinity node set, and stops once the row limit is reached. The
 * limit falls back to configuration when given as zero. A status that cannot be parsed does not
 * raise an error; it returns a one-column listing of selectable statuses instead.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.batchProcess.BatchProcessAPI;
import com.jaltenor.cdbms.batchProcess.BatchProcessConfig;
import com.jaltenor.cdbms.batchProcess.BatchProcessDetails;
import com.jaltenor.cdbms.batchProcess.ExtraStats;
import com.jaltenor.cdbms.batchProcess.ExtraStats.Data;
import com.jaltenor.cdbms.batchProcess.ProcessItemResult.ProcessItemResultStatus;
import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.io.IoCommand.Row;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.BATCH_DETAILS;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import static com.jaltenor.cdbms.batchProcess.ProcessItemResult.ProcessItemResultStatus.FAILED;
import static com.jaltenor.cdbms.batchProcess.ProcessItemResult.ProcessItemResultStatus.FATAL_FAILURE;
import static com.jaltenor.cdbms.batchProcess.ProcessItemResult.ProcessItemResultStatus.IN_PROGRESS;
import static com.jaltenor.cdbms.batchProcess.ProcessItemResult.ProcessItemResultStatus.REJECTED;
import static com.jaltenor.cdbms.batchProcess.ProcessItemResult.ProcessItemResultStatus.WAITING;
import static com.jaltenor.cdbms.shared.Utils.removeSurroundingQuotes;
import static com.jaltenor.fabric.common.Util.isEmpty;

public class BatchProcessDetailsCommand extends SimpleFabricCommand<CommandDefinition.BATCH_DETAILS> {

    /**
     * Default column headers; their order must match columnsTypes and the Object[] built for each
     * kept row below.
     */
    private static final String[] columnsNames = {
            "Entity ID",
            "Node id",
            "Status",
            "Error",
            "Results"
    };

    private static final Type[] columnsTypes = {
            String.class,
            String.class,
            String.class,
            String.class,
            String.class
    };

    public BatchProcessDetailsCommand() {
        super(columnsNames, columnsTypes);
    }

    @Override
    public FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.BATCH_DETAILS> statementParams)
            throws SQLException {
        StatementParamsFrame<CommandDefinition.BATCH_DETAILS> map = statementParams.first();
        // Zero is replaced by the configured maximum further down; a negative value skips the
        // limit check entirely, so every fitting row is returned.
        long limitArg = map.integer(BATCH_DETAILS.LIMIT);
        String status = map.string(BATCH_DETAILS.STATUS);
        String affinity = map.string(BATCH_DETAILS.AFFINITY);
        String bId = map.string(BATCH_DETAILS.BATCH_ID);
        String entitiesStr = map.string(BATCH_DETAILS.ENTITIES);

        Boolean sortByProcessTime= map.bool(BATCH_DETAILS.SORT_BY_PROCESS_TIME);
        // This branch ignores the status, affinity, entities and limit parameters and returns its
        // own five-column layout with a numeric time column.
        if (sortByProcessTime) {
            String[] names = {
                    "Entity ID",
                    "Node id",
                    "Processed time (ms)",
                    "Status",
                    "Results"
            };
            Type[] types = {
                    String.class,
                    String.class,
                    Long.class,
                    String.class,
                    String.class
            };
            BatchProcessDetails bp=new BatchProcessDetails(bId);
            if(!bp.isBatchProcessExists())
                throw new IllegalArgumentException("Batch id was not found");
            else if(bp.isWaitingForJob())
                throw new SQLException("Batch process is waiting to be taken by a job");
            List<Object[]> res=new LinkedList<>();
            String extraStatsJson = bp.getBatchProcessData().extraStats;
            Data d=ExtraStats.fromJson(extraStatsJson);
            // With no extra stats, or no slowestProcessed array in them, the result carries
            // headers and no rows.
            if(d!=null && d.slowestProcessed!=null) {
                // Negating the time turns the ascending comparator into largest-first, e.g. times
                // 120, 45, 300 come out as 300, 120, 45.
                Arrays.stream(d.slowestProcessed).sorted(Comparator.comparingLong(e -> -e.processTimeMS)).forEach(e -> {
                    res.add(new Object[]{e.entityId, e.nodeId, e.processTimeMS, e.status, e.result});
                });
            }
            return FabricResult.simple(names, types, res);
        }

        // A null entities string yields an empty list, which selects the bulk lookup in
        // fetchIIdInfoRows.
        List<String> entities = prepareInstancesList(entitiesStr);

        if (limitArg == 0) {
            // Only an exact zero is replaced here, so an explicit positive limit always wins over
            // configuration.
            limitArg = Configurator.load(BatchProcessConfig.class).BATCH_DETAIL_MAX_ROWS_SIZE;
        }

        List<Object[]> res = new LinkedList<>();
        ProcessItemResultStatus filterStatus = null;

        if (status != null) {
            try {
                // The input is upper-cased first, so the parse sees the same text whatever case
                // the user typed.
                filterStatus = ProcessItemResultStatus.parse(status.toUpperCase());
            } catch (Exception e){
                // Any parse failure lands here. FATAL_FAILURE, IN_PROGRESS and REJECTED are left
                // out of the listed choices, and the method returns at once, before the batch's
                // existence is checked.
                List<ProcessItemResultStatus> statuses = Arrays.stream(ProcessItemResultStatus.values()).filter(s -> !s.equals(FATAL_FAILURE) && !s.equals(IN_PROGRESS) && !s.equals(REJECTED)).toList();
                res.add(new Object[] { StringUtils.join(statuses, ", ") });
                return FabricResult.simple(new String[]{"Available statuses: "}, new Type[]{String.class}, res);
            }
        }

        // A null list means no affinity filter was given; isAffinityFit then accepts every row.
        List<FabricNode> nodesList = null;
        if (affinity != null) {
            nodesList = FabricClusterAPI.getNodes(affinity, Consistency.LOCAL_QUORUM, null);
        }

        int rowsCount = 0;
        BatchProcessDetails details = new BatchProcessDetails(bId);

        if(!details.isBatchProcessExists())
            throw new CdbmsException(String.format("Batch process with id '%s' was not found", bId));

        // FAILED switches to the failures table. Its rows are always reported as FAILED with an
        // empty Results cell, and the status comparison is skipped for them.
        boolean failuresOnly = filterStatus != null && filterStatus.equals(FAILED);
        // try-with-resources closes the DB result on both the normal return and the early break.
        try (InternalDbResult table = failuresOnly ? BatchProcessAPI.dao().getBatchProcessFailures(bId) : fetchIIdInfoRows(bId, entities, details.getTotalInstancesToHandle())) {

            Iterator<Row> tableItr = table.iterator();

            while (tableItr.hasNext()) {
                Row row = tableItr.next();
                String statusStr = ParamConvertor.toString(row.get("status"));

                // An empty or null status column is shown as WAITING rather than parsed.
                ProcessItemResultStatus entityStatus = failuresOnly ? FAILED : Util.isEmpty(statusStr) ? WAITING : ProcessItemResultStatus.parse(statusStr);
                String entityNodeId = String.valueOf(row.get("nodeid"));
                // In failures mode only the affinity filter applies; otherwise both filters must
                // pass.
                if ((failuresOnly || isStatusFit(entityStatus, filterStatus)) && isAffinityFit(entityNodeId, nodesList)) {
                    res.add(new Object[]{
                            row.get("entityid"),
                            entityNodeId,
                            entityStatus,
                            row.get("error"),
                            failuresOnly ? "" : row.get("results")
                    });
                    rowsCount++;

                }

                // The limit counts kept rows, not rows read: with limit 2 and rows kept, skipped,
                // kept, the loop stops after reading the third row.
                if (limitArg > 0 && rowsCount >= limitArg) {
                    break;
                }
            }

            return FabricResult.simple(columnsNames, columnsTypes, res);
        }
    }

    /**
     * A non-empty list asks for exactly those entities; otherwise the bulk lookup is bounded by
     * the batch's total instance count.
     */
    private InternalDbResult fetchIIdInfoRows(String bId, List<String>  instancesList, int totalInstances) {
        InternalDbResult table;
        if (!isEmpty(instancesList)) {
            table = BatchProcessAPI.dao().getBatchProcessEntitiesList(bId, instancesList);
        } else {
            table = BatchProcessAPI.dao().getBatchProcessEntitiesList(bId, totalInstances);
        }
        return table;
    }

    private boolean isStatusFit(ProcessItemResultStatus entityStatus, ProcessItemResultStatus filterStatus){
        return filterStatus == null || entityStatus.equals(filterStatus);
    }

    private boolean isAffinityFit(String entityNodeId, List<FabricNode> nodesList){
        // A non-null but empty node list matches nothing, so an affinity that resolves to no nodes
        // yields no rows.
        return nodesList == null || nodesList.stream().anyMatch(node -> node.amIMeetAffinity(entityNodeId));
    }

    /**
     * Splits on commas, trims each piece and passes it through removeSurroundingQuotes, e.g. " 1 ,
     * 2" gives "1" and "2"; an empty string gives one empty entry, not an empty list.
     */
    private static List<String> prepareInstancesList(String instances){
        if (Objects.isNull(instances))
            return Collections.emptyList();

        String[] items = instances.split(",");
        return Arrays.stream(items)
                .map(iid -> removeSurroundingQuotes(iid.trim()))
                .toList();
    }
    @Override
    public Set<PermissionActions> requiredPermissions() {
        // Declares BATCH and BATCH_READ as the permissions tied to this command.
        return EnumSet.of(PermissionActions.BATCH,PermissionActions.BATCH_READ);
    }
}
