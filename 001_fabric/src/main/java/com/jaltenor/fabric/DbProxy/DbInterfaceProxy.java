/*
 * Wraps a JDBC connection to a named interface in a given environment so that SQL can be
 * intercepted before it reaches the database. prepareStatement classifies each SQL string with
 * ProxyOperation: anything that is not a SET query goes straight to the connection, while SET
 * queries get a SetQueryPreparedStatement. createStatement always returns a ProxyStatement around
 * a real statement. Both wrappers receive this object's close as their proxy-off action and the
 * caller's onReset as the session-reset action, so a proxy-off SET closes the shared connection.
 */
package com.jaltenor.fabric.DbProxy;

import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.shared.utils.Action;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class DbInterfaceProxy implements AutoCloseable {
    private static final Log log = Log.a(DbInterfaceProxy.class);
    /**
     * Shared by every statement created here and closed only through close.
     */
    final Connection conn;
    final Action onReset;
    final String interfaceName;
    /**
     * Written only inside the synchronized close; volatile together with the synchronized reader
     * keeps the flag visible across threads.
     */
    private volatile boolean closed;

    public DbInterfaceProxy(String interfaceName, String env, Action onReset) throws SQLException {
        // An unknown interface for the environment fails with IllegalArgumentException before any
        // connection is requested.
        if (!InterfacesManager.getInstance().isExists(interfaceName, env)) {
            throw new IllegalArgumentException(String.format("Interface %s does not exists in environment %s", interfaceName, env));
        }
        InterfacesManager.getInstance().getInterface(interfaceName, env);
        this.interfaceName = interfaceName;
        this.onReset = onReset;
        this.conn = InterfacesManager.getInstance().getInterface(interfaceName, env).getDbConnection();
        log.info("Enter db proxy mode for interface '{}' (environment '{}')", interfaceName, env);
    }

    public PreparedStatement prepareStatement(String sql) {
        ProxyOperation op = ProxyOperation.parse(sql);
        if (op == ProxyOperation.FORWARD) {
            return Util.rte(() -> conn.prepareStatement(sql));
        } else {
            // Any SQL matching the SET pattern gets the wrapper, including ordinary database SETs,
            // together with this::close as its proxy-off action and the shared connection.
            return Util.rte(() -> new SetQueryPreparedStatement(sql, interfaceName, this::close, onReset, conn));
        }
    }

    public Statement createStatement() {
        // Every plain statement is wrapped because a Statement's SQL is only known at execute
        // time, unlike prepareStatement, which sees the SQL up front and can choose.
        return Util.rte(() -> new ProxyStatement(conn.createStatement(), interfaceName, this::close, onReset));
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return conn.getMetaData();
    }

    @Override
    public synchronized void close() {
        // The guard makes repeated calls no-ops, so a proxy-off command followed by the caller's
        // own close neither closes the connection twice nor logs twice.
        if (!closed) {
            Util.safeClose(conn);
            closed = true;
            log.info("Exit db interface proxy mode");
        }
    }
}
