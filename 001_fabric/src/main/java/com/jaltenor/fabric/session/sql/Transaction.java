/*
 * Runs a session's multi-statement write transactions across per-instance LU schemas on the
 * session's local connection and shared reference (common) tables. begin turns off auto-commit,
 * locks the attached LUs and bumps a nesting counter shared with the base class; only the
 * outermost begin creates a new transaction id and clears the failed-instance map. Writes are
 * routed by schema: reference schemas go to a common-table transaction, and other schemas run
 * locally after CDC and user-code triggers are registered once per LU. The commit that brings the
 * counter to zero removes triggers, commits the connection, then evicts, detaches or saves each
 * touched LU before committing common-table work, while rollback discards CDC, local and common
 * work at once.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.cdbms.config.TableProperties;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.cdbms.sync.SyncMode;
import com.jaltenor.cdbms.utils.LuTypeUtils;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.cdc.CdcUpdater;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.commonArea.CommonTableTransaction;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.security.PermissionVerifier;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class Transaction extends FabricTransaction {
    private static final Log log = Log.a(Transaction.class);
    /**
     * LU schemas written in the current transaction; membership makes trigger registration happen
     * once per LU, and the set is cleared on outer commit and on rollback.
     */
    private final Set<String> lus = new HashSet<>();
    /**
     * Set only by the outermost begin and used as the key for this transaction's CDC triggers.
     */
    private String trnUid;
    private final CdcUpdater cdcUpdater;
    /**
     * User-code triggers per LU, loaded at most once each; commit and rollback remove and close
     * every entry for the LUs in the transaction.
     */
    private final Map<String, LuTriggers> userCodeTriggers;

    public Transaction(FabricSession session) {
        this(session, CdcUpdater.instance(session, null));
    }

    public Transaction(FabricSession session, CdcUpdater cdcUpdater) {
        super(session);
        this.cdcUpdater = cdcUpdater;
        this.userCodeTriggers = new ConcurrentHashMap<>();
    }

    @Override
    PreparedStatement getWritePreparedStatement(SQLiteStatement statement) throws SQLException {
        // Unlike write, a null schema is allowed here and falls through to the local prepared
        // statement.
        String schema = getSchema(statement, session.connection().attachedSchemas());
        PermissionVerifier.verifyUserPermissions(session, PermissionActions.WRITE, schema, "*");
        assertCommonLocal(schema);
        if (schema != null && Utils.isReference(schema)) {
            // Reference schemas get a common-table statement bound to the schema-qualified table
            // name.
            return commonTablePrepareStatement(statement, isSnapshot(statement),
                    session.connection().prepareStatement(statement.getQuery()),
                    TableSchema.concat(schema, statement.getTable()));
        }
        // Passing addTrigger lets the wrapper register triggers lazily for the schema it writes
        // to.
        return new FabricWritePreparedStatement(statement,
                session.connection().prepareStatement(statement.getQuery()),
                schema, this::addTrigger);
    }

    @Override
    int write(SQLiteStatement parserStmt) throws SQLException {
        assertTranMode(parserStmt.getType());
        // Throws NullPointerException when the statement's schema cannot be resolved.
        String schema = Objects.requireNonNull(getSchema(parserStmt, session.connection().attachedSchemas()));
        PermissionVerifier.verifyUserPermissions(session, PermissionActions.WRITE, schema, "*");
        assertCommonLocal(schema);
        if (!Utils.isReference(schema)) {
            // Only the first write to an LU in this transaction registers its triggers and records
            // it in lus.
            if (!lus.contains(schema) && !Utils.isReference(schema)) {
                addTrigger(schema);
                lus.add(schema);
            }
            return localExecute(parserStmt.getQuery());
        } else {
            // Without common-local mode the reported count stays 1, since only the common-table
            // transaction runs the query.
            int count = 1;
            if (isCommonLocal())
                count = localExecute(parserStmt.getQuery());
            // Runs after any local execution, against the schema-qualified table, so in
            // common-local mode the statement executes twice.
            commonTableTransaction(TableSchema.concat(schema, parserStmt.getTable()), isSnapshot(parserStmt)).execute(parserStmt.getQuery());
            return count;
        }
    }

    private void addTrigger(String schema) {
        // CDC triggers are keyed by trnUid so commit can remove exactly this transaction's
        // trigger.
        if (LuTypeUtils.isCdcLu(schema)) {
            cdcUpdater.addTrigger(schema, trnUid);
        }
        userCodeTriggers.computeIfAbsent(schema, (s) -> LuTriggers.load(session, schema));
    }

    @Override
    int commit(SQLiteStatement parserStmt) throws SQLException {
        assertTranMode(parserStmt.getType());
        // Nested commits only decrement: after two begins the counter is 2, the first commit
        // leaves 1 and does nothing, and the second reaches 0 and does the real work.
        if (tranCounter.decrementAndGet() == 0) {
            if (isCommonLocal()) {
                // In common-local mode the local changes are rolled back, leaving only the
                // common-table commit below.
                rollbackLocal();
            } else {
                commitLus();
                lus.clear();
            }
            commitCommon();
            session.connection().setAutoCommit(true);
            setAutoCommit(true);
        }
        return 0;
    }

    private void commitLus() throws SQLException {
        FabricDBConnection fdbc = session.connection();
        // Triggers are removed for every LU before the connection commits; Util.rte wraps checked
        // failures so the lambda can throw them.
        lus.forEach(lu -> Util.rte(() -> {
            cdcUpdater.removeTrigger(lu, trnUid);
            Util.safeClose(userCodeTriggers.remove(lu));
        }));
        fdbc.commit();
        fdbc.setAutoCommit(true);
        // Makes the CDC commit happen at most once, at the first LU that is actually saved, and
        // only if the updater has an active transaction.
        AtomicBoolean cdcCommitOnce = new AtomicBoolean(false);
        lus.forEach(lu -> {
            try {
                String iid = session.connection().iid(lu);
                // Eviction applies only when the failed iid recorded for the LU matches the
                // instance now attached.
                if (failedIids.containsKey(lu) && failedIids.get(lu).equals(iid)) {
                    // The instance's transaction failed, so evict it instead of saving.
                    Util.safeExecution(() -> fdbc.evict(lu));
                } else if (isEmptySchemaIid(iid)) {
                    fdbc.detach(lu);
                } else {
                    if (cdcCommitOnce.compareAndSet(false, true) && cdcUpdater.hasActiveTx()) cdcUpdater.commit();
                    if (doSave())
                        fdbc.save(lu, true, session.scope().current());
                }
            } catch (Exception e) {
                Util.safeExecution(() -> fdbc.setAutoCommit(false));
                throw e;
            }
        });

        setReadOnly(fdbc);
    }

    @Override
    int begin() throws SQLException {
        FabricDBConnection fdbc = session.connection();
        try {
            this.setAutoCommit(false);
            fdbc.setAutoCommit(false);
            // Locks are taken in sorted LU-name order, so every session acquires them in the same
            // order; nested begins lock again.
            session.attached().keySet().stream().sorted().forEach(luName -> fdbc.exclusive(luName, true));
            int depth = tranCounter.incrementAndGet();
            // Only the outermost begin starts a new transaction id and forgets previously failed
            // instances.
            if (depth == 1) {
                trnUid = UUID.randomUUID().toString();
                failedIids.clear();
                if (log.isDebugEnabled()) {
                    log.debug("Transaction {} has began", trnUid);
                }
            }
            return 0;
        } catch (Exception e) {
            log.error("failed to begin transaction", e);
            // If locking failed, the counter was never incremented. Only the read-only and
            // auto-commit state are restored, and only when no outer transaction is open.
            if (tranCounter.get() == 0) {
                setReadOnly(fdbc);
                fdbc.setAutoCommit(true);
                this.setAutoCommit(true);
            }
            // The original failure is rethrown wrapped as an SQLException.
            throw Util.wrapCause(SQLException::new, e);
        }
    }

    @Override
    int rollback(SQLiteStatement parserStmt) throws SQLException {
        log.debug("performing rollback");
        assertTranMode(parserStmt.getType());
        // CDC is rolled back first, and any failure there is swallowed so local and common
        // rollback still run.
        if (cdcUpdater.hasActiveTx()) {
            Util.safeExecution(cdcUpdater::rollback);
        }
        // One safeExecution wraps the whole loop, so a failure on one LU skips trigger cleanup for
        // the LUs after it.
        Util.safeExecution(() -> lus.forEach(lu -> {
            cdcUpdater.removeTriggers(lu);
            Util.safeClose(userCodeTriggers.remove(lu));
        }));
        try {
            rollbackLocal();
            rollbackCommon();
            return 0;
        } finally {
            session.connection().setAutoCommit(true);
            this.setAutoCommit(true);
        }
    }

    private void rollbackLocal() {
        final FabricDBConnection fdbc = session.connection();
        Util.safeExecution((Util.WrapProcedure) fdbc::rollback);
        evict(fdbc);
        setReadOnly(fdbc);
        // Resets the nesting counter to 0 whatever the depth, so a rollback inside a nested begin
        // ends the whole transaction.
        tranCounter.set(0);
        lus.clear();
    }

    private void rollbackCommon() {
        // Each common transaction is rolled back and closed separately, so one failure does not
        // stop the rest.
        activeCommonTransaction.values().forEach(c -> {
            Util.safeExecution((Util.WrapProcedure) c::rollback);
            Util.safeExecution(c::close);
        });
        activeCommonTransaction.clear();
    }

    private void evict(FabricDBConnection fdbc) {
        // Because && binds tighter than ||, an LU is evicted if its instance is an empty schema,
        // or if its version is 0 and it is not in delta mode; version 0 in DELTA sync mode is
        // kept.
        session.attached().keySet().stream()
                .filter(lu -> emptySchemaByLu(lu) || (session.connection().version(lu) == 0) && notDeltaMode(lu))
                .forEach(lu -> Util.safeExecution(() -> fdbc.evict(lu)));

    }

    private boolean notDeltaMode(String lu) {
        // Delta mode means the session syncs in DELTA mode or the LU has an entry in the
        // table-properties cache.
        return !(session.syncMode() == SyncMode.DELTA || TableProperties.getInstance().getCache().containsKey(lu));
    }

    private boolean emptySchemaByLu(String lu) {
        String iid = session.connection().iid(lu);
        return isEmptySchemaIid(iid);
    }

    @Override
    public Set<String> lusInTrx() {
        // Returns the live set that commit and rollback clear, not a copy.
        return lus;
    }

    @Override
    public void close() {
        // A still-open transaction is rolled back through the session; any failure is swallowed so
        // the common transactions below are still closed.
        Util.safeExecution(() -> { if (!getAutoCommit()) session.rollback(); });
        for (CommonTableTransaction trx : activeCommonTransaction.values()) {
            try {
                trx.close();
            } catch (Exception e) {
                // Only the message is logged, and the loop goes on closing the remaining
                // transactions.
                log.error(e.getMessage());
            }
        }
        removeCommonAreaTransactions();
        activeCommonTransaction.clear();
    }
}
