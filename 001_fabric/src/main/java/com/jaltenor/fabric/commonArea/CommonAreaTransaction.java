package com.jaltenor.fabric.commonArea;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Time;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A transaction on one common table: it collects the statements and, on commit, publishes them as one
 * update to the table's topic (a local one applies them on this node only, at once). It stays in
 * {@link LocalCommonAreaTransactions} until it is applied, rolled back, canceled or failed. A transaction
 * that writes the table's _k2_objects_info rows is the table's sync (only a sync of the table may write
 * them).
 */
class CommonAreaTransaction implements CommonTableTransaction, LocalCommonAreaTransactions.Transaction {
    private static final Log log = Log.a(CommonAreaTransaction.class);
    private static final Pattern SYNC_INFO = Pattern.compile("(?i)\\b_k2_objects_info\\b");

    /**
     * The states of a transaction, with the text shown by REF_STATUS and REF_SYNC_WAIT.
     */
    enum State implements LocalCommonAreaTransactions.State {
        OPEN("Open"),
        PUBLISHED("Waiting to be applied"),
        APPLIED("Applied"),
        ROLLED_BACK("Rolled back"),
        CANCELED("Canceled"),
        FAILED("Failed");

        private final String text;

        State(String text) {
            this.text = text;
        }

        @Override
        public String friendlyText() {
            return text;
        }

        @Override
        public boolean isPending() {
            return this == PUBLISHED;
        }

        boolean isFinal() {
            return this != OPEN && this != PUBLISHED;
        }
    }

    private final String id = UUID.randomUUID().toString();
    private final String table;
    private final boolean local;
    private final long beginTime = Time.now();
    private final List<CommonTableUpdate.Statement> statements = new ArrayList<>();
    private volatile boolean snapshot;
    private volatile boolean sync;
    private volatile State state = State.OPEN;

    CommonAreaTransaction(String table, boolean local) {
        this.table = table;
        this.local = local;
        LocalCommonAreaTransactions.register(id, this);
        LocalCommonTablesManager.INSTANCE.opened(table);
    }

    @Override
    public String getTransactionId() {
        return id;
    }

    @Override
    public boolean isLocal() {
        return local;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public String getTable() {
        return table;
    }

    @Override
    public void convertToSnapshot() {
        assertOpen();
        snapshot = true;
    }

    @Override
    public void execute(String sql) throws SQLException {
        executePrepared(sql, new Object[0]);
    }

    @Override
    public synchronized void executePrepared(String sql, Object[] params) throws SQLException {
        assertOpen();
        statements.add(new CommonTableUpdate.Statement(sql, params == null ? new Object[0] : params.clone()));
        if (SYNC_INFO.matcher(sql).find()) {
            sync = true;
        }
    }

    /**
     * Publishes the statements (a local transaction applies them here, and throws if that fails).
     */
    @Override
    public synchronized void commit() throws SQLException {
        assertOpen();
        try {
            if (statements.isEmpty() && !snapshot) {
                finish(State.APPLIED);
                return;
            }
            CommonTableUpdate update = new CommonTableUpdate(id, table, sync ? CommonTableUpdate.Type.SYNC : CommonTableUpdate.Type.UPDATE,
                    snapshot, List.copyOf(statements), beginTime);
            state = State.PUBLISHED;
            LocalCommonTablesManager.INSTANCE.publish(update, local);
        } catch (SQLException | RuntimeException e) {
            finish(State.FAILED);
            throw e;
        } finally {
            LocalCommonTablesManager.INSTANCE.closed(table);
        }
    }

    @Override
    public void rollback() throws SQLException {
        rollback(null);
    }

    @Override
    public synchronized void rollback(String reason) throws SQLException {
        if (state != State.OPEN) {
            return;
        }
        if (reason != null) {
            log.info("Common table transaction {} on {} rolled back: {}", id, table, reason);
        }
        statements.clear();
        finish(State.ROLLED_BACK);
        LocalCommonTablesManager.INSTANCE.closed(table);
    }

    /**
     * A transaction closed before its commit is rolled back.
     */
    @Override
    public void close() {
        if (state == State.OPEN) {
            try {
                rollback("closed without commit");
            } catch (SQLException e) {
                log.warn("Failed to roll back common table transaction {}", id, e);
            }
        }
    }

    /**
     * Sets the final state and leaves the registry of open transactions.
     */
    void finish(State finalState) {
        state = finalState;
        if (finalState.isFinal()) {
            LocalCommonAreaTransactions.remove(id);
        }
    }

    private void assertOpen() {
        if (state != State.OPEN) {
            throw new IllegalStateException("Common table transaction " + id + " is " + state.friendlyText().toLowerCase());
        }
    }
}
