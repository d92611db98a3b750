package com.jaltenor.cdbms.commonArea;

import com.jaltenor.cdbms.commonArea.jobs.CommonTableUtils;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.CancellationToken;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;
import com.jaltenor.fabric.commonArea.LocalCommonAreaTransactions;
import com.jaltenor.fabric.commonArea.common.config.CommonAreaConfig;
import com.jaltenor.fabric.fabricdb.metadata.SchemaDDL;
import com.jaltenor.fabric.session.Fabric;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Checks, and waits for, the readiness and sync state of common (reference) tables against the
 * sync times a session requires. A table's sync time on this node is kept in its schema's _k2_read_pos
 * (set when a sync's update, or a sync end, is applied); a failed sync leaves the table's error row in
 * _k2_objects_info.
 */
public class VerifyRefSync {

    /**
     * Sync state of a common table.
     */
    public enum TableStatus {
        READY,
        READY_WITH_BACKLOG
    }

    /**
     * The status of one table.
     */
    public static class TableStatusList {
        private final String tableName;
        private final TableStatus status;

        public TableStatusList(String tableName, TableStatus status) {
            this.tableName = tableName;
            this.status = status;
        }

        public String getTableName() {
            return tableName;
        }

        public TableStatus getStatus() {
            return status;
        }
    }

    /**
     * A table that was waited for, with the sync time required of it (0 = none).
     */
    public static class verifiedTable {
        public final String tableName;
        public final long requiredSyncTime;

        public verifiedTable(String tableName, long requiredSyncTime) {
            this.tableName = tableName;
            this.requiredSyncTime = requiredSyncTime;
        }
    }

    private static final long WAIT_STEP_MS = 100;
    private final Connection connection;
    private final RefSyncSessionState sessionState;
    private final CancellationToken cancellationToken;

    public VerifyRefSync(Connection connection, RefSyncSessionState sessionState) {
        this(connection, sessionState, null);
    }

    /**
     * The session state may be null; a cancelled token ends the waits.
     */
    public VerifyRefSync(Connection connection, RefSyncSessionState sessionState, CancellationToken cancellationToken) {
        this.connection = connection;
        this.sessionState = sessionState;
        this.cancellationToken = cancellationToken;
    }

    /**
     * The tables that were synced on this node at least once (READY); the others are left out.
     */
    public Collection<TableStatusList> getTablesStatus(List<String> tables) {
        List<TableStatusList> result = new ArrayList<>();
        for (String table : tables) {
            if (syncTime(table) > 0) {
                result.add(new TableStatusList(table, TableStatus.READY));
            }
        }
        return result;
    }

    /**
     * Throws when the table is not ready to be synced: not a table of the reference LU, or not deployed
     * on this node.
     */
    public void verifyRefTableReadyForSync(String table) {
        LUType ref = Fabric.tryGetRefType().orElseThrow(() -> new IllegalStateException("Reference LU was not found"));
        if (ref.normalize(table).stream().noneMatch(ref.ludbObjects::containsKey)) {
            throw new IllegalStateException(String.format("'%s' is not a common table", table));
        }
        TableSchema ts = TableSchema.parse(table, "common");
        Object columns = JdbcUtil.queryField(connection, "SELECT count(*) FROM pragma_table_info(?, ?)", ts.tableName, ts.schemaName);
        if (!(columns instanceof Number n) || n.longValue() == 0) {
            throw new IllegalStateException(String.format("Common table '%s' is not deployed on this node", table));
        }
    }

    /**
     * Throws when the common tables the LU depends on (its reference tables) are not ready for its
     * sync, and waits for them and the tables the session requires to be synced to the session's times;
     * an LU without reference tables, in a session that requires none, is always ready.
     */
    public void verifyLuTypeReadyForSync(String luName) {
        Optional<LUType> ref = Fabric.tryGetRefType();
        if (ref.isEmpty() || Utils.isReference(luName)) {
            return;
        }
        Set<String> tables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String t : Fabric.getTypeByName(luName).referenceTables) {
            verifyRefTableReadyForSync(t);
            tables.addAll(ref.get().normalize(t));
        }
        if (sessionState != null) {
            sessionState.map().keySet().forEach(t -> tables.addAll(ref.get().normalize(t)));
        }
        verifyRefTablesSynced(new ArrayList<>(tables));
    }

    /**
     * True when the table was synced on this node by a sync that began at or after the time (0: any).
     */
    public boolean isRefTableSyncedFabricOne(String table, long requiredSyncTime) {
        return requiredSyncTime <= 0 || syncTime(table) >= requiredSyncTime;
    }

    /**
     * Waits until every table with populations is synced up to the time the session requires, at most
     * SYNC_WAIT_TIMEOUT each; throws when the wait times out, is cancelled, or the table's sync failed
     * since that time. A table without populations is never synced: it is left out.
     */
    public List<verifiedTable> verifyRefTablesSynced(List<String> tables) {
        long timeout = CommonAreaConfig.INSTANCE().SYNC_WAIT_TIMEOUT;
        List<verifiedTable> result = new ArrayList<>();
        for (String table : tables) {
            if (CommonTableUtils.getCommonTables(null, List.of(table)).isEmpty()) {
                continue;
            }
            long required = sessionState == null ? 0 : sessionState.getTableSyncTime(table);
            long end = System.currentTimeMillis() + timeout;
            while (!isRefTableSyncedFabricOne(table, required)) {
                String error = syncError(table, required);
                if (error != null) {
                    throw new IllegalStateException(String.format("Sync of common table '%s' failed: %s", table, error));
                }
                waitOrThrow(end, "Timeout waiting for common table '" + table + "' to be synced");
            }
            result.add(new verifiedTable(table, required));
        }
        return result;
    }

    /**
     * Waits until the given common-area transactions on the tables are applied on this node (rolled back,
     * failed or unknown ones are not waited for), at most SYNC_WAIT_TIMEOUT.
     */
    public void waitForTransactions(List<String> tables, Collection<String> transactionIds) {
        long end = System.currentTimeMillis() + CommonAreaConfig.INSTANCE().SYNC_WAIT_TIMEOUT;
        for (String id : transactionIds) {
            while (true) {
                LocalCommonAreaTransactions.Transaction t = LocalCommonAreaTransactions.get(id);
                if (t == null || !t.getState().isPending() || tables.stream().noneMatch(t.getTable()::equalsIgnoreCase)) {
                    break;
                }
                waitOrThrow(end, "Timeout waiting for common table transaction " + id + " on '" + t.getTable() + "' to be applied");
            }
        }
    }

    private void waitOrThrow(long end, String timeoutMessage) {
        if (cancellationToken != null && cancellationToken.isCancelled()) {
            throw new IllegalStateException("The wait was cancelled");
        }
        if (System.currentTimeMillis() >= end) {
            throw new IllegalStateException(timeoutMessage);
        }
        Util.sleep(WAIT_STEP_MS);
    }

    /**
     * The time the table is synced to on this node (its _k2_read_pos row), 0 when never.
     */
    private long syncTime(String table) {
        TableSchema ts = TableSchema.parse(table, "common");
        Object t = JdbcUtil.queryField(connection, "SELECT update_time FROM " + SchemaDDL.quote(ts.schemaName) + ".\"_k2_read_pos\" WHERE table_name = ?",
                ts.tableName.toUpperCase());
        return t instanceof Number n ? n.longValue() : 0;
    }

    /**
     * The table's sync error recorded at or after the time, or null.
     */
    private String syncError(String table, long since) {
        TableSchema ts = TableSchema.parse(table, "common");
        Object e = JdbcUtil.queryField(connection, "SELECT sync_error FROM " + SchemaDDL.quote(ts.schemaName) + ".\"_k2_objects_info\" WHERE table_name = ? "
                + "AND object_name = '' AND sync_error != '' AND end_sync_time >= ?", ts.tableName.toUpperCase(), since);
        return e == null ? null : e.toString().lines().findFirst().orElse("");
    }
}
