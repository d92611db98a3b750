/*
 * Runs writes inside an asynchronous transaction and routes each statement by its schema:
 * reference schemas go to common-table transactions, system tables get no-op statements, and LU
 * schemas are sent as delta updates through IidFinderApi. The iid for each LU comes from the
 * session's current async iid scope, a map from schema to iid, so iids must be put in scope before
 * writing. begin and commit share a nesting counter, and only the outermost commit commits the
 * common tables. rollback and close both empty the iid scope, and rollback also resets the counter
 * and releases every active common transaction.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.cdbms.finder.api.IidFinderApi;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.IifProperties;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.security.PermissionVerifier;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;

public class AsyncTransaction extends FabricTransaction {
    //**********************************************
    // Static members
    //**********************************************

    private static final Log log = Log.a(AsyncTransaction.class);

    //**********************************************
    // Constructors
    //**********************************************

    public AsyncTransaction(FabricSession session) {
        super(session);
    }

    //**********************************************
    // Methods
    //**********************************************

    @Override
    int write(SQLiteStatement parserStmt) throws SQLException {
        log.debug("STATEMENT {}", parserStmt.getQuery());
        assertTranMode(parserStmt.getType());
        // Without an explicit schema, the table is resolved with no attached schemas, and any
        // failure there yields null instead of an error.
        String schema = Util.isEmpty(parserStmt.getSchema()) ? getAsyncSchema(parserStmt.getTable(), new String[0]) : parserStmt.getSchema();
        if (schema == null) {
            // Falls back to the schemas that have an iid in scope; an empty scope throws
            // UnsupportedOperationException, and an unresolved schema throws NullPointerException.
            assertIidOnScope();
            schema = Objects.requireNonNull(getSchema(parserStmt, session.getCurrentAsyncIids().keySet().toArray(new String[]{})));
        }

        // Checks WRITE for the whole LU type (iid "*") before any data is touched.
        PermissionVerifier.verifyUserPermissions(session, PermissionActions.WRITE, schema, "*");
        assertCommonLocal(schema);

        if (Utils.isReference(schema)) {
            // Reference schemas write through the common-table transaction for schema.table, not
            // through delta.
            commonTableTransaction(TableSchema.concat(schema, parserStmt.getTable()), isSnapshot(parserStmt)).execute(parserStmt.getQuery());
        } else {
            LUType luType = Fabric.getTypeByName(schema);
            // Blocks the write only for a known LU whose proactive indicator is off while async
            // SOR is disabled; an unknown name (null LUType) skips this check.
            if (luType != null && !luType.getProactiveIndicator() && !IifProperties.getInstance().isAllowAsyncSOR()) {
                throw new IllegalStateException("Please enable proactive indicator on at least one population to enable using SOR on LU " + schema);
            }

            // Throws IllegalArgumentException if no iid is in scope for this LU.
            String iid = getIid(schema);
            // Delta write failures are logged and rethrown.
            try {
                applyDeltaUpdate(schema, parserStmt.getTable(), iid, parserStmt.getQuery());
            } catch (Exception e) {
                log.error("Failed to write to delta", e);
                throw new SQLException("Failed to write to delta", e);
            }
        }
        // Reports one row once the write has gone through.
        return 1;
    }

    @Override
    int begin() throws SQLException {
        // Turns off auto-commit on both this transaction and the session connection; the counter
        // records nesting depth for commit.
        setAutoCommit(false);
        session.connection().setAutoCommit(false);
        tranCounter.incrementAndGet();
        return 0;
    }

    @Override
    PreparedStatement getWritePreparedStatement(SQLiteStatement statement) throws SQLException {
        // The schema is resolved against the schemas attached to the session connection, and the
        // permission check runs before the null check, so an unresolved schema is checked with a
        // null LU type.
        String schema = getSchema(statement, session.connection().attachedSchemas());
        PermissionVerifier.verifyUserPermissions(session, PermissionActions.WRITE, schema, "*");
        assertCommonLocal(schema);
        if (schema == null) {
            // With no schema, the statement runs on the session connection through
            // FabricWritePreparedStatement.
            return new FabricWritePreparedStatement(statement, session.connection().prepareStatement(statement.getQuery()));
        }

        if (Utils.isReference(schema)) {
            // common non-lu tables
            return commonTablePrepareStatement(statement, isSnapshot(statement), session.connection().prepareStatement(statement.getQuery()), TableSchema.concat(schema, statement.getTable()));
        } else if (Utils.isSystemTable(statement.getTable())) {
            // System tables get a NoOpPrepareStatement instead of a delta write.
            return new NoOpPrepareStatement(session.connection().prepareStatement(statement.getQuery()));
        } else {
            // delta tables
            getIid(schema); //assert iid exists in the scope

            // For an attached schema, preparing and closing at once lets prepareStatement raise
            // its SQLException now, at prepare time, rather than at execute time.
            if (Arrays.asList(session.connection().attachedSchemas()).contains(schema)) {
                // prepare on the local connection only if the schema is already attached
                PreparedStatement preparedStatement = session.connection().prepareStatement(statement.getQuery());
                if(preparedStatement!=null) {
                    preparedStatement.close();
                }
            }

            // The iid is looked up again at execute time. If rollback or close clears the scope
            // first, that execution fails and DeltaPreparedStatement logs and throws the error.
            return new DeltaPreparedStatement(schema, () -> getIid(schema), statement, null);
        }
    }

    private String getIid(String schema) {
        // The scope holds one iid per schema name.
        String iid = session.getCurrentAsyncIids().get(schema);
        if (iid == null) {
            throw new IllegalArgumentException(String.format("iid was not found on scope for schema '%s'", schema));
        }
        return iid;
    }

    /**
     * Any exception from schemaFromTable, checked or unchecked, is dropped and null returned, so
     * the caller falls back to the iid scope.
     */
    private String getAsyncSchema(String table, String[] attachedSchemas) {
        String schema = null;
        try {
            schema = schemaFromTable(table, attachedSchemas);
        } catch (Exception ignored) {
        }

        return schema;
    }


    @Override
    int commit(SQLiteStatement parserStmt) throws SQLException {
        assertTranMode(parserStmt.getType());
        // Only the outermost commit acts: after two begin calls the counter is 2, the first commit
        // brings it to 1 and returns 0, and the second reaches 0 and commits.
        if (tranCounter.decrementAndGet() == 0) {
            try {
                if (isCommonLocal()) {
                    Util.safeExecution((Util.WrapFunction) () -> rollback(parserStmt));
                }

                commitCommon();
            } catch (Exception e) {
                // On failure the whole transaction is rolled back before the error is rethrown.
                Util.safeExecution((Util.WrapFunction) () -> rollback(parserStmt));
                throw e;
            } finally {
                // Auto-commit is restored on both sides whether the commit succeeded or not.
                session.connection().setAutoCommit(true);
                setAutoCommit(true);
            }
        }

        return 0;
    }

    @Override
    int rollback(SQLiteStatement parserStmt) throws SQLException {
        log.debug("performing rollback");
        assertTranMode(parserStmt.getType());

        Util.safeExecution((Util.WrapProcedure) () -> session.connection().rollback());

        try {
            // Rollback ignores nesting: the counter drops straight to 0 at any depth.
            tranCounter.set(0);
            // Each common transaction is rolled back and then closed, each step wrapped
            // separately, before the map is emptied.
            activeCommonTransaction.values().forEach(c -> {
                Util.safeExecution((Util.WrapProcedure) c::rollback);
                Util.safeExecution((Util.WrapProcedure) c::close);
            });
            activeCommonTransaction.clear();
            return 0;
        } finally {
            session.connection().setAutoCommit(true);
            // Empties the iid scope, so the next async write needs its iids added again.
            session.getCurrentAsyncIids().clear();
            setAutoCommit(true);
        }
    }

    private void assertIidOnScope() {
        if (session.getCurrentAsyncIids().isEmpty())
            throw new UnsupportedOperationException("please add iid to the scope before starting async transaction!");
    }

    /**
     * Sends the raw SQL text to IidFinderApi.applySORUpdate without bind parameters, while
     * DeltaPreparedStatement uses applyUpdate with its collected parameters.
     */
    private void applyDeltaUpdate(String luName, String tableName, String iid, String sql) throws Exception {
        IidFinderApi.applySORUpdate(luName, tableName, iid, sql);
    }

    @Override
    public void close() throws IOException {
        // Closing only empties the iid scope; it neither rolls back nor restores auto-commit.
        session.getCurrentAsyncIids().clear();
    }
}
