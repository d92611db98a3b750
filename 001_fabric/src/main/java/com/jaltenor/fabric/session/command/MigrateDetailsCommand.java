/*
 * Lists the per-instance details of one migrate run by issuing a BATCH_DETAILS command. The
 * command is built from the statement's migrate id, affinity, instance list, sort flag, status and
 * limit. An unknown status returns a one-row list of the valid status names instead of running
 * anything. Unless sorting by process time is requested, the batch rows are wrapped so that the
 * first two columns swap and a status is derived for column three. Only four columns are reported,
 * named Node id, Instance ID, Status and Error, and rows are filtered by the requested status.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.shared.jdbc.delegates.FilteredResultSet;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.common.jdbc.delegates.ResultSetDelegate;
import com.jaltenor.fabric.common.jdbc.delegates.ResultSetMetaDataDelegate;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.MIGRATE_DETAILS;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.sync.SyncResponse;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import static com.jaltenor.fabric.common.Util.isEmpty;

public class MigrateDetailsCommand extends SimpleFabricCommand<MIGRATE_DETAILS> {


    @Override
    public FabricResult boundExecute(FabricSession session, StatementParams<MIGRATE_DETAILS> statementParams) throws Exception {

        var map = statementParams.first();
        var status = map.string(MIGRATE_DETAILS.STATUS);
        Predicate<Object> statusFilter = null;
        // A null status means no filtering. Otherwise it must match one of the SyncResponse texts,
        // compared case-insensitively.
        if (status != null) {
            if (Arrays.stream(SyncResponse.values()).noneMatch(v -> v.text().equalsIgnoreCase(status))) {
                List<Object[]> res = new LinkedList<>();
                res.add(new Object[]{StringUtils.join(Arrays.stream(SyncResponse.values()).map(SyncResponse::text).collect(Collectors.toList()), ", ")});
                return FabricResult.simple(new String[]{"Available statuses: "}, new Type[]{String.class}, res);
            }
            // The filter receives the Status column value and keeps rows whose text equals the
            // requested status in any case. A null value is dropped.
            statusFilter = (o) -> o != null && ((String) o).equalsIgnoreCase(status);
        }

        String batchProcessCommand = buildBatchProcessCommand(map);
        // A failed status is sent inside the batch command text, and the row filter is cleared
        // here, so the returned rows are not filtered again.
        if ("failed".equalsIgnoreCase(status)) {
            statusFilter = null;
        }
        try (var stmt = session.prepareStatement(batchProcessCommand)) {
            // This list must line up with the placeholders buildBatchProcessCommand writes. Both
            // put the migrate id first, then affinity, instances and the sort flag, each only when
            // non-empty.
            List<Object> prs = batchProcessParams(map);
            for (int i = 0; i < prs.size(); i++) {
                stmt.setObject(i + 1, prs.get(i));
            }
            try (ResultSet res = stmt.executeQuery()) {
                // With SORT_BY_PROCESS_TIME set, the raw batch result is returned as is, with no
                // column swap, derived status, renaming or status filter.
                return FabricResult.fromResultSet(map.bool(MIGRATE_DETAILS.SORT_BY_PROCESS_TIME) ? res : new FilteredResultSet(new MigrateDetailsResultSet(res), statusFilter, new String[]{"Status"}));
            }
        }
    }

    /**
     * Presents batch detail rows in this command's column layout and names. Every call it does not
     * override goes to the wrapped result set.
     */
    static class MigrateDetailsResultSet extends ResultSetDelegate {

        MigrateDetailsResultSet(ResultSet batchProcessDetails) {
            super(batchProcessDetails);
        }

        @Override
        public Object getObject(int columnIndex) throws SQLException {
            return mapToBatchProcessGetObject(columnIndex);
        }


        // Swaps the first two batch columns and derives the status from the JSON counters in column 5
        private Object mapToBatchProcessGetObject(int columnIndex) throws SQLException {
            switch (columnIndex) {
                case 1:
                    return super.getObject(2);
                case 2:
                    return super.getObject(1);
                case 3:
                    // The text of column 3 is compared in any case, so FAILED or failed both give
                    // Failed. String.valueOf turns null into text that never matches, so such rows
                    // fall through to the counters.
                    if (String.valueOf(super.getObject(3)).equalsIgnoreCase("Failed")) {
                        return "Failed";
                    }
                    return getStatusFromJson(super.getObject(5));
                default:
                    return super.getObject(columnIndex);
            }
        }

        /**
         * Returns the first key whose number is above zero, so the key order of the parsed map
         * decides which counter wins when several are positive. For example,
         * {"Added":0,"Updated":3} gives Updated. All-zero counters give Unknown, and a null column
         * gives null.
         */
        private Object getStatusFromJson(Object jsonObj) {
            if (jsonObj == null) return null;
            Map<String, Number> m = Json.get().fromJson((String) jsonObj);
            for (String k : m.keySet()) {
                if (m.get(k).doubleValue() > 0) {
                    return k;
                }
            }
            return "Unknown";
        }

        @Override
        public ResultSetMetaData getMetaData() throws SQLException {
            // The metadata is wrapped too, so callers see the four names below even when the
            // wrapped rows hold more columns.
            return new MigrateDetailsCommand.MigrateDetailsResultSetMetaData(super.getMetaData());
        }
    }

    /**
     * Reports a fixed four-column layout, all strings, whatever the wrapped metadata says.
     */
    static class MigrateDetailsResultSetMetaData extends ResultSetMetaDataDelegate {
        private static final String[] colsNames = {"Node id", "Instance ID", "Status", "Error"};
        private static final Type[] colsTypes = {String.class, String.class, String.class, String.class};

        protected MigrateDetailsResultSetMetaData(ResultSetMetaData delegate) {
            super(delegate);
        }

        @Override
        public int getColumnCount() {
            return colsNames.length;
        }

        @Override
        public String getColumnLabel(int column) throws SQLException {
            // Only the upper bound is checked. Columns are 1-based, so column 5 fails with "Column
            // outside range 5/4".
            if (column > colsNames.length)
                throw new SQLException("Column outside range " + column + "/" + colsNames.length);
            return colsNames[column - 1];
        }

        @Override
        public String getColumnName(int column) throws SQLException {
            return getColumnLabel(column);
        }

        @Override
        public int getColumnType(int column) throws SQLException {
            if (column > colsNames.length)
                throw new SQLException("Column outside range " + column + "/" + colsTypes.length);
            // The JDBC type id is derived from the Java class, which is String for all four
            // columns.
            return JdbcUtil.typeIdByJavaType(colsTypes[column - 1]);
        }

    }


    /**
     * Writes placeholders for the migrate id, affinity, instances and sort flag, never their
     * values. For example, a migrate id with instances and limit 10 gives BATCH_DETAILS ?
     * entities=? limit=10.
     */
    private static String buildBatchProcessCommand(StatementParamsFrame<MIGRATE_DETAILS> map) {
        var limitArg = map.integer(MIGRATE_DETAILS.LIMIT);
        var affinity = map.string(MIGRATE_DETAILS.AFFINITY);
        var migId = map.string(MIGRATE_DETAILS.MIG_ID);
        var instances = map.string(MIGRATE_DETAILS.INSTANCES);
        var sortByProcessTime = map.string(MIGRATE_DETAILS.SORT_BY_PROCESS_TIME);
        StringBuilder sb = new StringBuilder("BATCH_DETAILS ").append("?");
        if (!isEmpty(affinity)) {
            sb.append(" affinity=").append("?");
        }
        if (!isEmpty(instances)) {
            sb.append(" entities=").append("?");
        }
        if (!isEmpty(sortByProcessTime)) {
            sb.append(" sort_by_process_time=");
            sb.append("?");
        }
        var status = map.string(MIGRATE_DETAILS.STATUS);
        if ("failed".equalsIgnoreCase(status)) {
            sb.append(" status='failed'");
        }
        // The limit is written into the text rather than bound as a parameter, and a value of zero
        // adds no clause.
        if (limitArg != 0) {
            sb.append(" limit=").append(limitArg);
        }
        return sb.toString();
    }

    private static List<Object> batchProcessParams(StatementParamsFrame<MIGRATE_DETAILS> map) {
        List<Object> params = new ArrayList<>();
        // The migrate id is always added first, matching the unconditional ? after BATCH_DETAILS,
        // even when it is null.
        params.add(map.string(MIGRATE_DETAILS.MIG_ID));
        var affinity = map.string(MIGRATE_DETAILS.AFFINITY);
        if (!isEmpty(affinity)) {
            params.add(affinity);
        }
        var instances = map.string(MIGRATE_DETAILS.INSTANCES);
        if (!isEmpty(instances)) {
            params.add(instances);
        }
        var sortByProcessTime = map.string(MIGRATE_DETAILS.SORT_BY_PROCESS_TIME);
        if (!isEmpty(sortByProcessTime)) {
            params.add(sortByProcessTime);
        }
        return params;
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return Collections.emptySet();
    }
}
