package com.jaltenor.cdbms.commonArea;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.CancellationToken;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Checks, and waits for, the readiness and sync state of common (reference) tables against the
 * sync times a session requires.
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

    public Collection<TableStatusList> getTablesStatus(List<String> tables) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Throws when the table is not ready to be synced.
     */
    public void verifyRefTableReadyForSync(String table) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Throws when the common tables the LU depends on (its reference tables) are not ready for
     * its sync; an LU without reference tables is always ready.
     */
    public void verifyLuTypeReadyForSync(String luName) {
        LUType luType = LUType.getTypeByName(luName);
        if (luType == null || luType.referenceTables.isEmpty()) {
            return;
        }
        verifyRefTablesSynced(new ArrayList<>(luType.referenceTables));
    }

    public boolean isRefTableSyncedFabricOne(String table, long requiredSyncTime) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Waits until every table is synced up to the time the session requires.
     */
    public List<verifiedTable> verifyRefTablesSynced(List<String> tables) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Waits until the given common-area transactions on the tables are applied.
     */
    public void waitForTransactions(List<String> tables, Collection<String> transactionIds) {
        throw new UnsupportedOperationException("gap");
    }
}
