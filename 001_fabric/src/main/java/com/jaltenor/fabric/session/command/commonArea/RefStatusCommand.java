/*
 * Reports how the common (reference) tables are syncing, either one row per table or one row per
 * population object, chosen by the SCOPE parameter (TABLE when empty). The coordinator resolves
 * and validates the requested tables against the reference LU and sends the same statement to the
 * cluster nodes. It then merges their rows, stamping each with the node GUID and, for its own rows
 * in TABLE scope, the current session's common-area transaction state; a node that did not answer
 * gets a placeholder row. On each node, localProcess either checks sync status through
 * VerifyRefSync and gathers consumer offsets in a small thread pool, or reads _k2_objects_info
 * once per schema. The coordinator writes into node rows by fixed index, so row layouts built
 * locally must stay aligned with tableColumns and columns.
 */
package com.jaltenor.fabric.session.command.commonArea;

import com.jaltenor.cdbms.NodeDistributionResult;
import com.jaltenor.cdbms.NodesDistributionResult;
import com.jaltenor.cdbms.cluster.FabricNode;
import com.jaltenor.cdbms.commonArea.RefSyncSessionState;
import com.jaltenor.cdbms.commonArea.VerifyRefSync;
import com.jaltenor.cdbms.commonArea.jobs.CommonTableUtils;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.pool.JoinExecutor;
import com.jaltenor.cdbms.pool.PoolTaskExecutor;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.commonArea.CommonTablesManagerFactory;
import com.jaltenor.fabric.commonArea.ConsumerProcessStatus;
import com.jaltenor.fabric.commonArea.LocalCommonAreaTransactions;
import com.jaltenor.fabric.commonArea.common.config.CommonAreaConfig;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.command.core.FabricDistributedCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Coordinator and node halves must agree on row layout: node rows reach coordinate() with the node
 * cell still blank, and the coordinator fills it by position.
 */
public class RefStatusCommand extends FabricDistributedCommand<CommandDefinition.REF_STATUS> {

    /**
     * Selects the result shape: TABLE gives one row per table laid out as tableColumns, POPULATION
     * one row per population object laid out as columns.
     */
    private enum Scope {
        TABLE, POPULATION
    }

    /**
     * Per-table metrics gathered on a node from the verifier status plus consumer offsets;
     * localProcess reads several fields directly when building rows.
     */
    private static class TableStatusResult {
        private String tableName;
        private VerifyRefSync.TableStatus status;
        private long backlog;
        private long offset;
        private long offsetDuration;
        private int numOfMessages;
        private String subStatus;
        private String processType;
        private String processId;

        TableStatusResult(String tableName) {
            this.tableName = tableName;
        }

        public String getTableName() {
            return tableName;
        }

        /**
         * Reading the status can change it: a READY table with a backlog above zero is rewritten
         * to READY_WITH_BACKLOG and stays that way, so the backlog must be set before the first
         * read for it to count.
         */
        public VerifyRefSync.TableStatus getStatus() {
            if (status == VerifyRefSync.TableStatus.READY && backlog > 0) {
                status = VerifyRefSync.TableStatus.READY_WITH_BACKLOG;
            }
            return status;
        }

        public void setStatus(VerifyRefSync.TableStatus status) {
            this.status = status;
        }

        public long getBacklog() {
            return backlog;
        }

        public void setBacklog(long backlog) {
            this.backlog = backlog;
        }

        public void setOffset(long offset) {
            this.offset = offset;
        }

        public void setOffsetDuration(long offsetDuration) {
            this.offsetDuration = offsetDuration;
        }

        public void setNumOfMessages(int numOfMessages) {
            this.numOfMessages = numOfMessages;
        }

        public void setSubStatus(String subStatus) {
            this.subStatus = subStatus;
        }

        /**
         * Ids that Util.isEmpty reports as empty are stored as an empty string, so the transaction
         * id cell holds text.
         */
        public void setProcessId(String processId) {
            this.processId = Util.isEmpty(processId) ? EMPTY : processId;
        }

        public void setProcessType(String processType) {
            this.processType = processType;
        }
    }

    private static final Log log = Log.a(RefStatusCommand.class);

    /**
     * Upper bound on threads a node uses to fetch table statuses; the pool gets min(table count,
     * this), so 3 tables use 3 threads and 12 tables use 5.
     */
    private static final int RESULT_EXECUTOR_SIZE = 5;

    /**
     * Marker list meaning every common table; used when the caller asks for all, or gives neither
     * an LU nor tables.
     */
    public static final List<String> ALL = Collections.singletonList("all");

    private static final String EMPTY = "";
    /**
     * Shown as process id and type when subscriber updates are switched off.
     */
    private static final String NOT_AVAILABLE = "N/A";

    /**
     * POPULATION header: the first ten values come from the _k2_objects_info query and notes is
     * appended by addNotes, so the coordinator finds node at length-2.
     */
    private static final String[] columns = {"table name", "population", "verified time", "start sync time",
            "end sync time", "start write time", "last write time", "next planned sync", "sync error", "node", "notes"};
    private static final Type[] types = {String.class, String.class, String.class, String.class, String.class,
            String.class, String.class, String.class, String.class, String.class, String.class};
    // columns 2..7 of the population result hold timestamps
    private static final Function<Integer, Boolean> isDate = i -> i >= 2 && i <= 7;

    /**
     * TABLE header; coordinate() relies on node at index 2, current session transaction at
     * length-3 and notes last, so the row arrays in localProcess must keep this order.
     */
    private static final String[] tableColumns = {"table name", "status", "node", "backlog", "offset",
            "offset duration (min)", "num of messages", "transaction id", "transaction type", "sub status", "current session transaction",
            "sync error", "notes"};
    /**
     * Goes in the notes cell of the placeholder row for a node that did not respond.
     */
    private static final String UNRESPONSIVE_NODE = "Unresponsive";
    private static final Type[] tableTypes = {String.class, String.class, String.class, Long.class, Long.class,
            Long.class, Long.class, String.class, String.class, String.class, String.class, String.class, String.class};

    /**
     * The %s is the schema, filled by String.format after the IN list is appended; the empty node
     * column is a blank that the coordinator later overwrites with the node GUID.
     */
    private static final String SELECT_K2_OBJECTS_PREFIX = "select table_name, object_name population, verified_time, " +
            "start_sync_time, end_sync_time, start_write_time, last_write_time, next_time_to_populate_object " +
            "next_planned_sync, sync_error,\"\" as node from %s._k2_objects_info where table_name in (";
    /**
     * Table-level rows carry an empty object_name; only those with a non-empty sync_error are
     * returned.
     */
    private static final String SELECT_TABLES_ERRORS = "select table_name,sync_error from %s._k2_objects_info where" +
            " object_name = '' and sync_error != ''";
    /**
     * Closes the IN list and keeps only rows with a non-empty object_name and type=6, ordered so
     * all rows of one table stay together.
     */
    private static final String SELECT_K2_OBJECTS_SUFFIX = ") and object_name != '' and type=6 order by table_name, object_name";

    /**
     * Node-side entry point; only the first parameter frame is used.
     */
    @Override
    protected FabricResult executeLocal(FabricSession session, StatementParams<CommandDefinition.REF_STATUS> statementParams) throws Exception {
        StatementParamsFrame<CommandDefinition.REF_STATUS> params = statementParams.first();
        return localProcess(session, params);
    }

    /**
     * Checks the input before distributing, so a bad LU, table list or scope fails once here
     * instead of on each node, then merges the node results into one table.
     */
    @Override
    protected FabricResult coordinate(FabricSession session, StatementParams<CommandDefinition.REF_STATUS> statementParams) throws Exception {
        StatementParamsFrame<CommandDefinition.REF_STATUS> params = statementParams.first();
        String luName = params.string(CommandDefinition.REF_STATUS.LU_NAME);
        if (!Util.isEmpty(luName)) {
            session.validateLuType(luName);
        }
        // The reference LU normalizes the requested names and supplies their cased form; without
        // it nothing can be resolved.
        Optional<LUType> refLu = Fabric.tryGetRefType();
        if (!refLu.isPresent()) {
            throw new SQLException("Reference LU was not found");
        }
        List<String> tablesParam = params.listOfStrings(CommandDefinition.REF_STATUS.TABLES);
        List<String> tables;
        // Example: no TABLES and no LU_NAME gives ALL. LU_NAME with no TABLES leaves the list
        // empty and passes it with the LU to getCommonTables. Given TABLES that normalize to
        // nothing raise an error rather than widening to all.
        if (CommonTableUtils.isAll(tablesParam) || (Util.isEmpty(luName) && Util.isEmpty(tablesParam))) {
            tables = ALL;
        } else {
            tables = new ArrayList<>(tablesParam.size());
            for (String tbl : tablesParam) {
                // normalize returns a collection, so one requested entry can contribute several
                // names or none.
                tables.addAll(refLu.get().normalize(tbl));
            }
            if (Util.isEmpty(tables) && !Util.isEmpty(tablesParam)) {
                throw new IllegalStateException("No Common tables matching your input");
            }
            if (Util.isEmpty(luName) && Util.isEmpty(tables)) {
                tables = ALL;
            }
        }
        CommonTableUtils.validateCommonTables(tables);
        List<CommonTableUtils.CommonTableData> tablesData = CommonTableUtils.getCommonTables(luName, tables, false);
        if (tablesData.isEmpty()) {
            throw new IllegalStateException("No Common tables matching your input");
        }

        // Checked here so an invalid scope fails before distribution; getScope validates again.
        validateScope(params.string(CommandDefinition.REF_STATUS.SCOPE));
        Scope scope = getScope(params.string(CommandDefinition.REF_STATUS.SCOPE));
        session.doNotCreateJobsForDistributeLocalDc();
        // Re-sends the original query text and prepared parameters; any node error aborts the
        // whole command, carrying the first exception as the cause.
        NodesDistributionResult result = distribute(session, statementParams.query(), statementParams.preparedParams(), false);

        if (result.hasErrors()) {
            Exception e = result.getFirstException();
            throw new IllegalStateException("REF_STATUS command failed", e);
        }

        List<Object[]> retResult = new ArrayList<>();
        for (NodeDistributionResult r : result.getNodesResults()) {
            FabricNode node = r.getNode();
            // A silent node still gets a row so the caller can see it: all cells empty, its GUID
            // in the node column and Unresponsive in notes.
            if (!r.isNodeResponsive()) {
                if (scope == Scope.TABLE) {
                    Object[] row = new Object[tableColumns.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = EMPTY;
                    }
                    row[tableColumns.length - 1] = UNRESPONSIVE_NODE;
                    row[tableColumns.length - 3] = EMPTY;
                    row[2] = node.getGUID();
                    retResult.add(row);
                } else if (scope == Scope.POPULATION) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = EMPTY;
                    }
                    row[columns.length - 1] = UNRESPONSIVE_NODE;
                    row[columns.length - 2] = node.getGUID();
                    retResult.add(row);
                }
            }
            List<Object[]> rows = r.getResultMessage().rows();
            rows.forEach(row -> {
                if (scope == Scope.TABLE) {
                    // Session transaction state exists only in this coordinator's session, so it
                    // is filled in only for rows from the local node and left empty for remote
                    // ones.
                    row[row.length - 3] = node.isItMe() ? getTransactionStatus((String) row[0], session) : EMPTY;
                    row[2] = node.getGUID();
                }else {
                    // POPULATION rows hold node at length-2, because addNotes appended notes after
                    // it on the node.
                    row[row.length - 2] = node.getGUID();
                }
                retResult.add(row);
            });

        }

        if (scope == Scope.TABLE) {
            return FabricResult.simple(tableColumns, tableTypes, retResult);
        } else {
            return FabricResult.simple(columns, types, retResult);
        }
    }

    /**
     * Looks up the session's common-area transaction id by the upper-cased table name and returns
     * the friendly text of its state. It returns an empty string when the session has no
     * transaction for the table or the id resolves to nothing.
     */
    public static String getTransactionStatus(String tableName, FabricSession session){
        LocalCommonAreaTransactions.Transaction t = null;
        String trxId = session.transaction().getCommonAreaTransactions().get(tableName.toUpperCase());
        if (trxId != null ) {
            t = LocalCommonAreaTransactions.get(trxId);
        }
     return t != null ? t.getState().friendlyText() : EMPTY;
    }

    /**
     * Repeats the table resolution of coordinate() without validateCommonTables or the no-match
     * check on normalized names; an empty match still fails just below.
     */
    private FabricResult localProcess(FabricSession session, StatementParamsFrame<CommandDefinition.REF_STATUS> params) throws SQLException {
        String luName = params.string(CommandDefinition.REF_STATUS.LU_NAME);
        Scope scope = getScope(params.string(CommandDefinition.REF_STATUS.SCOPE));
        Optional<LUType> refLu = Fabric.tryGetRefType();
        if (!refLu.isPresent()) {
            throw new SQLException("Reference LU was not found");
        }
        List<String> tablesParam = params.listOfStrings(CommandDefinition.REF_STATUS.TABLES);
        List<String> tables;
        if (CommonTableUtils.isAll(tablesParam) || (Util.isEmpty(luName) && Util.isEmpty(tablesParam))) {
            tables = ALL;
        } else {
            tables = new ArrayList<>(tablesParam.size());
            for (String tbl : tablesParam) {
                tables.addAll(refLu.get().normalize(tbl));
            }

            if (Util.isEmpty(luName) && Util.isEmpty(tables)) {
                tables = ALL;
            }
        }

        List<CommonTableUtils.CommonTableData> tablesData = CommonTableUtils.getCommonTables(luName, tables, false);
        if (tablesData.isEmpty()) {
            throw new IllegalStateException("No Common tables matching your input");
        }

        if (scope == Scope.TABLE) {
            List<String> tableList = tablesData.stream().map(td -> td.tableName).collect(Collectors.toList());
            // Errors are fetched once per schema and keyed by the upper-cased qualified name,
            // which is how both row loops below look them up.
            Map<String, String> tablesErrors = getTablesErrors(session.connection(),
                    tableList.stream().map(t -> TableSchema.parseSchemaName(t)).collect(Collectors.toSet()));
            // Pool tasks write into this concurrently, hence the synchronized wrapper; the TreeMap
            // orders the verified rows by cased table name.
            Map<String, TableStatusResult> results = Collections.synchronizedNavigableMap(new TreeMap<>());
            // Builds the ref-sync state from the session scope's REF_SYNC_STATE map and hands it
            // to the verifier.
            RefSyncSessionState sessionState = new RefSyncSessionState(session.scope().map(Options.REF_SYNC_STATE.name(), Long.class));
            VerifyRefSync verifier = new VerifyRefSync(session.connection(), sessionState);
            Collection<VerifyRefSync.TableStatusList> tableStatuses = verifier.getTablesStatus(tableList);
            // tablesData is non-empty at this point, so the pool gets at least one thread.
            JoinExecutor executor = new JoinExecutor(new PoolTaskExecutor(Math.min(tableList.size(), RESULT_EXECUTOR_SIZE)));
            try {
                for (VerifyRefSync.TableStatusList t : tableStatuses) {
                    executor.execute(() -> Util.rte(() -> {
                        try {
                            TableStatusResult result;
                            // When Utils.isFdbOne is set, no consumer metrics are read and backlog
                            // and offsets stay zero. Otherwise they come from getTableStatus, with
                            // a bare result when no consumer status exists.
                            if (Utils.isFdbOne) {
                                result = new TableStatusResult(t.getTableName());
                            } else {
                                result = getTableStatus(t.getTableName());
                                if (result == null) {
                                    result = new TableStatusResult(t.getTableName());
                                }
                            }
                            result.setStatus(t.getStatus());
                            // Keyed by cased name so the lookups from tablesData, which also go
                            // through getCasedTableName, find it.
                            results.put(refLu.get().getCasedTableName(result.getTableName()), result);
                        } catch (Exception e) {
                            // Logged with the table name and rethrown so the task itself fails.
                            log.error(String.format("Failed fetching table status for table '%s'", t.getTableName()), e);
                            throw e;
                        }
                    }));
                }
                // A false from join is treated as a failed task and abandons the whole TABLE
                // result instead of returning a partial list.
                boolean ret = executor.join();
                if (!ret) {
                    throw new IllegalStateException("Failed fetching Common tables status");
                }
            } finally {
                // Runs on success and on failure, so the pool is shut down either way.
                executor.shutdown();
            }

            List<Object[]> rows = new ArrayList<>(results.size());
            Set<String> noPopTables = new HashSet<>();
            // Tables the verifier returned nothing for get a row with an empty status. Their
            // metrics still come from getTableStatus when a consumer exists; otherwise they are
            // zeros.
            tablesData.stream().filter(t -> !results.containsKey(refLu.get().getCasedTableName(t.tableName))).forEach(t -> {
                String error = tablesErrors.get(t.tableName.toUpperCase());
                TableStatusResult result = getTableStatus(t.tableName);
                Object[] r;
                if (result != null) {
                    r = new Object[]{
                            refLu.get().getCasedTableName(t.tableName), EMPTY, EMPTY, result.backlog, result.offset,
                            result.offsetDuration, result.numOfMessages, result.processId, result.processType,result.subStatus,EMPTY,
                            Util.isEmpty(error) ? EMPTY : error, EMPTY
                    };
                } else {
                    r = new Object[]{
                            refLu.get().getCasedTableName(t.tableName), EMPTY, EMPTY, 0, 0, 0, 0, EMPTY, EMPTY, EMPTY,EMPTY,
                            Util.isEmpty(error) ? EMPTY : error, EMPTY};
                }
                // Recorded so the loop below emits no second row for a table whose verified name
                // matches case-insensitively.
                noPopTables.add(t.tableName.toUpperCase());
                rows.add(r);
            });

            for (TableStatusResult result : results.values()) {
                if (noPopTables.contains(result.getTableName().toUpperCase())) {
                    continue;
                }
                String error = tablesErrors.get(result.getTableName().toUpperCase());
                // getStatus() may turn READY into READY_WITH_BACKLOG here; the node and
                // current-session-transaction cells stay empty for the coordinator to fill.
                Object[] r = {
                        refLu.get().getCasedTableName(result.getTableName()), result.getStatus().name(), EMPTY, result.getBacklog(), result.offset, result.offsetDuration,
                        result.numOfMessages, result.processId, result.processType,result.subStatus,EMPTY,
                        Util.isEmpty(error) ? EMPTY : error, EMPTY};
                rows.add(r);
            }
            return FabricResult.simple(tableColumns, tableTypes, rows);
        } else {
            // Tables are grouped by schema because each schema has its own _k2_objects_info table,
            // so one query runs per schema.
            Map<String, List<String>> schemas = mapToSchemas(tablesData);
            List<Object[]> rows = new ArrayList<>();
            for (String schema : schemas.keySet()) {
                try (PreparedStatement ps = session.prepareStatement(String.format(preparePopulationSelect(schemas.get(schema)), schema));
                     ResultSet rs = ps.executeQuery()) {
                    List<Object[]> r = FabricResult.of(rs);
                    // The query returns bare table names, so the schema is put back in front of
                    // each.
                    addSchema(r, schema);
                    rows.addAll(r);
                }
            }
            // Timestamps at indexes 2..7 become formatted text, then each row gains an empty notes
            // cell to reach the eleven header columns.
            rows.forEach(RefStatusCommand::convertToDate);
            rows = addNotes(rows);
            return FabricResult.simple(columns, types, rows);
        }
    }

    /**
     * Builds consumer metrics for one table, or returns null when the manager has no consumer
     * status for it; with NO_UPDATES_FROM_SUBSCRIBER set it returns zeros and N/A without asking
     * the manager.
     */
    private static TableStatusResult getTableStatus(String tablename) {
        TableStatusResult result = new TableStatusResult(tablename);
        if (CommonAreaConfig.INSTANCE().NO_UPDATES_FROM_SUBSCRIBER) {
            result.setBacklog(0);
            result.setOffset(0);
            result.setOffsetDuration(0);
            result.setNumOfMessages(0);
            result.setSubStatus("NO_UPDATES_FROM_SUBSCRIBER flag is true");
            result.setProcessId(NOT_AVAILABLE);
            result.setProcessType(NOT_AVAILABLE);
        } else {
            ConsumerProcessStatus consumerStatus = CommonTablesManagerFactory.getInstance().getManager().
                    getConsumerStatus(result.getTableName());
            if (consumerStatus == null) {
                return null;
            }
            // Backlog is end offset minus consumer offset minus 1, and -1 is reported as 0.
            // Example: end offset 100 with consumer offset 90 gives 9; consumer offset 100 gives
            // -1, shown as 0.
            long lag = CommonTablesManagerFactory.getInstance().getManager().tableEndOffset(result.getTableName()) - consumerStatus.getOffset() - 1;
            result.setBacklog(lag == -1 ? 0 : lag);
            result.setOffset(consumerStatus.getOffset());
            // Integer division by Time.MINUTE gives whole minutes for the offset duration (min)
            // column and drops any remainder.
            result.setOffsetDuration(consumerStatus.getOffsetDuration() / Time.MINUTE);
            result.setNumOfMessages(consumerStatus.getMessageCount());
            result.setSubStatus(consumerStatus.getSubStatus());
            result.setProcessId(consumerStatus.getId());
            result.setProcessType(consumerStatus.getType().name());
        }
        return result;
    }

    /**
     * Changes the rows in place, replacing column 0 with the schema-qualified name built by
     * TableSchema.concat.
     */
    private static void addSchema(List<Object[]> r, String schema) {
        for (int i = 0; i < r.size(); i++) {
            r.get(i)[0] = TableSchema.concat(schema, String.valueOf(r.get(i)[0]));
        }
    }

    /**
     * Splits each qualified name into schema and table; two tables in one schema give one key with
     * a two-item list. A HashMap leaves the order of schemas, and so of the result blocks,
     * unspecified.
     */
    private Map<String, List<String>> mapToSchemas(List<CommonTableUtils.CommonTableData> tablesData) {
        Map<String, List<String>> m = new HashMap<>();
        for (CommonTableUtils.CommonTableData td : tablesData) {
            TableSchema ts = TableSchema.parse(td.tableName);
            m.computeIfAbsent(ts.schemaName, t -> new ArrayList<>()).add(ts.tableName);
        }
        return m;
    }

    /**
     * The returned text still holds %s for the schema, filled in by the caller.
     */
    private String preparePopulationSelect(List<String> tables) {
        return SELECT_K2_OBJECTS_PREFIX + prepareColumns(tables) + SELECT_K2_OBJECTS_SUFFIX;
    }

    /**
     * Example: orders and items become "ORDERS","ITEMS" inside the IN list.
     */
    private String prepareColumns(List<String> tables) {
        return tables.stream().map(t -> StringUtils.wrap(t.toUpperCase(), "\"")).collect(Collectors.joining(","));
    }

    /**
     * An empty scope passes (getScope turns it into TABLE); any other value must equal TABLE or
     * POPULATION, ignoring case.
     */
    private void validateScope(String scope) {
        if (!Util.isEmpty(scope) && !scope.equalsIgnoreCase(Scope.TABLE.name()) && !scope.equalsIgnoreCase(Scope.POPULATION.name())) {
            throw new IllegalArgumentException("Invalid scope, valid values are [TABLE, POPULATION]");
        }
    }

    /**
     * Returns the table-level sync errors of each schema, keyed by the upper-cased schema-qualified
     * table name.
     */
    private static Map<String, String> getTablesErrors(Connection conn, Set<String> schemas) throws SQLException {
        Map<String, String> m = new HashMap<>();
        // Names go through the k2_ref type's schemaTable and getCasedTableName before
        // upper-casing, so they match the upper-cased tablesData names used for lookup.
        LUType refLu = Fabric.getTypeByName("k2_ref");
        for (String schema : schemas) {
            JdbcUtil.query(conn, String.format(SELECT_TABLES_ERRORS, schema))
                    .each(row -> m.put(refLu.getCasedTableName(refLu.schemaTable(schema, row.getString("table_name"))).toUpperCase(),
                            row.getString("sync_error")));
        }
        return m;
    }

    /**
     * Validates first, so an invalid value throws IllegalArgumentException; empty defaults to
     * TABLE and anything else is parsed upper-cased.
     */
    private Scope getScope(String scope) {
        validateScope(scope);
        if (Util.isEmpty(scope)) {
            return Scope.TABLE;
        }
        return Util.parseEnum(Scope.class, scope.toUpperCase());
    }

    /**
     * A null timestamp is treated as 0 and formatted too, so each date cell ends up as formatted
     * text rather than null; the other columns are left untouched.
     */
    private static void convertToDate(Object[] r) {
        for (int i = 0; i < r.length; i++) {
            if (isDate.apply(i)) {
                Number n = r[i] == null ? 0 : (Number) r[i];
                r[i] = Time.SIMPLE_LOCAL_FORMAT.apply(n.longValue());
            }
        }
    }

    /**
     * Copies each row one cell longer with an empty notes value, building a new list because a
     * Java array cannot grow in place.
     */
    private static List<Object[]> addNotes(List<Object[]> rows) {
        List<Object[]> newList = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);
            Object[] newRow = Arrays.copyOf(row, row.length + 1);
            newRow[row.length] = "";
            newList.add(newRow);
        }
        return newList;
    }
}
