/*
 * Prepares each run of the wrapped SELECT by first undoing the attachments of the previous run and
 * then attaching the instances its WHERE items name. The iid for each item is either the item's
 * literal value or the parameter value recorded by the setters. Only the four setters overridden
 * here record into params. Attaching is done with the session pushed as the thread's current
 * session. close detaches whatever the last run attached, even when closing the delegate fails.
 */
package com.jaltenor.fabric.session.sql;

import com.jaltenor.antlr4.SQLiteStatement;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.jdbc.delegates.PreparedStatementDelegate;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A SELECT prepared under AUTO_MDB_SCOPE. The instances it reads are detached again after
 * prepare, so on execute it attaches the instances named by the bound parameter values first.
 * They stay attached until the statement is executed again or closed.
 */
public class AutoMdbScopePreparedStatement extends PreparedStatementDelegate {
    private final FabricSession session;
    private final SQLiteStatement statement;
    /**
     * JDBC 1-based index to the last value bound there. It survives across runs, so executing
     * again reuses the same iids until a setter or clearParameters changes them.
     */
    private final Map<Integer, Object> params = new HashMap<>();
    /**
     * Schemas this statement attached itself, so detach undoes only its own attachments and not
     * ones the session already had.
     */
    private final Set<String> attached = new HashSet<>();

    public AutoMdbScopePreparedStatement(FabricSession session, SQLiteStatement statement, PreparedStatement ps) {
        super(ps);
        this.session = session;
        this.statement = statement;
    }

    @Override
    public boolean execute() throws SQLException {
        // Instances must be attached before the delegate runs, because the query reads them.
        attach();
        return super.execute();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        attach();
        return super.executeQuery();
    }

    @Override
    public int executeUpdate() throws SQLException {
        attach();
        return super.executeUpdate();
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        params.put(parameterIndex, x);
        super.setObject(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        params.put(parameterIndex, x);
        super.setString(parameterIndex, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        params.put(parameterIndex, x);
        super.setInt(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        params.put(parameterIndex, x);
        super.setLong(parameterIndex, x);
    }

    @Override
    public void clearParameters() throws SQLException {
        // Cleared together with the delegate, so the next attach cannot pick up an iid bound
        // before the clear.
        params.clear();
        super.clearParameters();
    }

    @Override
    public void close() throws SQLException {
        try {
            super.close();
        } finally {
            // In finally, so the attached instances are released even if closing the delegate
            // throws.
            detach();
        }
    }

    /**
     * Attaches each instance the WHERE clause names: a literal iid, the value bound to its '?', or
     * an empty instance for a schema read without an iid.
     */
    private void attach() {
        // Drops the previous run's instances first, so after a rebind only the new parameters'
        // instances are attached.
        detach();
        Map<String, FabricTransaction.AutoSyncItem> toAttach = FabricTransaction.autoMdbScope(statement);
        // added is false when the session is already current; then cleanCurrent is skipped and the
        // thread's stack is left as the caller had it.
        boolean added = Session.setCurrent(session);
        try {
            for (FabricTransaction.AutoSyncItem item : toAttach.values()) {
                // The item's param index is zero-based, while params is keyed by JDBC index. Item
                // index 0 therefore reads the value bound with setXxx(1, ...), the first '?'.
                String iid = item.isParameterized() ? ParamConvertor.toString(params.get(item.getParamIndex() + 1)) : item.getValue();
                FabricTransaction.autoMdbAttach(session, item.getSchema(), iid, item.isDefaultSchema());
                // A schema is recorded only after its attach returns. If a later item throws, the
                // ones already attached stay recorded and are detached on the next run or on
                // close.
                attached.add(item.getSchema());
            }
        } finally {
            if (added) {
                Session.cleanCurrent();
            }
        }
    }

    private void detach() {
        attached.forEach(schema -> {
            // Skips schemas the session no longer has attached, so detach is called only for
            // present ones.
            if (session.attached().containsKey(schema)) {
                session.detach(schema);
            }
        });
        attached.clear();
    }
}
