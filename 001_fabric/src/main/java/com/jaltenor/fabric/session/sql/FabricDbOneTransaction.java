/*
 * Runs a transaction over the session's single FabricDBConnection, with nested begin and commit
 * calls counted in tranCounter. Only the outermost begin clears failedIids, and only the final
 * commit does the real work. Each write first checks WRITE permission on its resolved schema and
 * records that schema in the shared schemas set. At the final commit each recorded LU is either
 * evicted, if it failed under its current iid, or saved. A rollback ends every nesting level at
 * once, and close rolls back through the session while auto-commit is still off.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.security.PermissionVerifier;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import static com.jaltenor.fabric.common.Util.rte;
import static com.jaltenor.fabric.common.Util.safeExecution;
import static com.jaltenor.fabric.common.Util.wrapCause;
import static com.jaltenor.fabric.session.Fabric.isFdbOneAll;
import static java.util.Objects.requireNonNull;

public class FabricDbOneTransaction extends FabricTransaction {

    private static final Log log = Log.a(FabricDbOneTransaction.class);
    private final Set<String> schemas = new HashSet<>();

    public FabricDbOneTransaction(FabricSession session) {
        super(session);
    }

    @Override
    PreparedStatement getWritePreparedStatement(SQLiteStatement statement) throws SQLException {
        // The schema is resolved against the currently attached schemas, and permission is checked
        // before the statement is prepared.
        String schema = getSchema(statement, session.connection().attachedSchemas());

        PermissionVerifier.verifyUserPermissions(session, PermissionActions.WRITE, schema, "*");
        // The anonymous subclass sends getParameterMetaData through rte, so the override declares
        // no SQLException.
        return new FabricWritePreparedStatement(statement, schema, session.connection().prepareStatement(statement.getQuery())) {
            @Override
            public ParameterMetaData getParameterMetaData() {
                return rte(() -> super.delegate.getParameterMetaData());
            }
        };
    }

    @Override
    public Set<String> lusInTrx() {
        // Returns the live set, so callers see later additions and the clears done on commit and
        // rollback.
        return schemas;
    }

    @Override
    int begin() throws SQLException {
        FabricDBConnection fdbc = session.connection();
        try {
            setAutoCommit(false);
            fdbc.setAutoCommit(false);
            // Sorting makes every begin claim the attached LUs in the same name order, and the
            // flag is false for any iid that isFdbOneAll accepts.
            session.attached().keySet().stream().sorted().forEach(luName ->
                    fdbc.exclusive(luName, !isFdbOneAll(fdbc.iid(luName))));
            int depth = tranCounter.incrementAndGet();
            // After two begins the depth is 2, so only the first one cleared failedIids.
            if (depth == 1) {
                failedIids.clear();
                if (log.isDebugEnabled()) {
                    log.debug("New transaction has began");
                }
            }
            return 0;
        } catch (Exception e) {
            log.error("failed to begin transaction", e);
            // Restore read-only and auto-commit before rethrowing, so a failed begin leaves no
            // half-open transaction; an open outer transaction keeps its state.
            if (tranCounter.get() == 0) {
                setReadOnly(fdbc);
                fdbc.setAutoCommit(true);
                setAutoCommit(true);
            }
            throw wrapCause(SQLException::new, e);
        }
    }

    @Override
    public boolean exclusiveAttach(String iid) {
        // An attach counts as exclusive only if the superclass agrees and the iid is not one that
        // isFdbOneAll accepts.
        return super.exclusiveAttach(iid) && !isFdbOneAll(iid);
    }

    @Override
    int commit(SQLiteStatement parserStmt) throws SQLException {
        assertTranMode(parserStmt.getType());
        // With begin called twice, the first commit only lowers the count from 2 to 1 and returns
        // 0; the second commit does the work.
        if (tranCounter.decrementAndGet() == 0) {
            FabricDBConnection fdbc = session.connection();
            fdbc.commit();
            fdbc.setAutoCommit(true);
            try {
                schemas.forEach(lu -> {
                    // An LU is evicted only when it is recorded as failed under the same iid it
                    // has now; otherwise it may be saved.
                    if (!failedIids.isEmpty() && failedIids.containsKey(lu) && failedIids.get(lu).equals(fdbc.iid(lu))) {
                        safeExecution(() -> fdbc.evict(lu));
                    } else {
                        if (doSave() && !Utils.isReference(lu)) {
                            if (!isFdbOneAll(fdbc.iid(lu))) {
                                fdbc.save(lu, true, session.scope().current());
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // The commit has already happened at this point, and schemas is not cleared before
                // the exception propagates.
                safeExecution(() -> fdbc.setAutoCommit(false));
                throw e;
            }
            setReadOnly(fdbc);
            schemas.clear();
            session.connection().setAutoCommit(true);
            setAutoCommit(true);
        }
        return 0;
    }

    @Override
    int rollback(SQLiteStatement parserStmt) throws SQLException {
        log.debug("performing rollback");
        assertTranMode(parserStmt.getType());
        try {
            FabricDBConnection fdbc = session.connection();
            safeExecution((Util.WrapProcedure) fdbc::rollback);
            detach(fdbc);
            setReadOnly(fdbc);
            schemas.clear();
            return 0;
        } finally {
            // The count is set to 0 rather than decremented, so a rollback inside nested begins
            // ends all levels.
            tranCounter.set(0);
            session.connection().setAutoCommit(true);
            setAutoCommit(true);
        }
    }

    private void detach(FabricDBConnection fdbc) {
        // Only LUs whose version is 0 are detached, and a failure on one does not stop the others.
        session.attached().keySet().stream()
                .filter(lu -> session.connection().version(lu) == 0L)
                .forEach(lu -> safeExecution(() -> fdbc.detach(lu)));
    }

    @Override
    int write(SQLiteStatement parserStmt) throws SQLException {
        assertTranMode(parserStmt.getType());
        // requireNonNull throws when no attached schema matches the statement, and the schema is
        // recorded so the final commit processes it.
        String schema = requireNonNull(getSchema(parserStmt, session.connection().attachedSchemas()));
        PermissionVerifier.verifyUserPermissions(session, PermissionActions.WRITE, schema, "*");
        schemas.add(schema);
        return localExecute(parserStmt.getQuery());
    }

    @Override
    public void close() throws Exception {
        safeExecution(() -> {
            // A transaction that is still open is rolled back, and any error from that rollback
            // goes to safeExecution.
            if (!getAutoCommit()) {
                session.rollback();
            }
        });
    }
}
