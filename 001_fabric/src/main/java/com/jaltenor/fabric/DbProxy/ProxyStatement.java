/*
 * Wraps a JDBC Statement so that SET commands aimed at the Fabric proxy are answered locally and
 * everything else reaches the database statement. execute classifies SQL through ProxyOperation: a
 * reset SET runs the session-reset action, a Fabric proxy SET goes to handleSetCommand, and other
 * SQL, including database SETs, goes to the delegate. Local results live in resultSet and
 * isFabricCommand, which getResultSet and getUpdateCount consult before the delegate. Every
 * execute path and close clears that state first.
 */
package com.jaltenor.fabric.DbProxy;

import com.jaltenor.cdbms.shared.utils.Action;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.delegates.StatementDelegate;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ProxyStatement extends StatementDelegate {

    private final Action proxyOff;
    private final Action sessionReset;
    /**
     * True after a locally handled command, so that getUpdateCount reports 1 instead of asking the
     * delegate.
     */
    private boolean isFabricCommand = false;
    private final String interfaceName;
    /**
     * Holds the one-row interface-name result of an empty proxy SET and is null otherwise.
     */
    private ResultSet resultSet;

    protected ProxyStatement(Statement delegate, String interfaceName, Action proxyOff, Action sessionReset) {
        super(delegate);
        this.proxyOff = proxyOff;
        this.interfaceName = interfaceName;
        this.sessionReset = sessionReset;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // Clean previous result set
        cleanUp();
        // Execute set command or forward to delegate
        ProxyOperation op = ProxyOperation.parse(sql);
        if (op == ProxyOperation.SET_QUERY) {
            ProxyOperation.SetType setType = ProxyOperation.SetType.parse(sql);
            if (setType == ProxyOperation.SetType.RESET_SESSION) {
                sessionReset.execute();
                isFabricCommand = true;
                // Returning false signals that there is no result set; getUpdateCount then reports
                // 1.
                return false;
            } else if (setType == ProxyOperation.SetType.FABRIC_SET_COMMAND) {
                isFabricCommand = true;
                // Returns true only for an empty proxy SET; proxy-off returns false, and any other
                // proxy SET throws IllegalArgumentException.
                return handleSetCommand(sql);
            } // a normal database set command is forwarded to the delegate
        }
        return super.execute(sql);
    }

    private void cleanUp() {
        // Closing the previous local result keeps getResultSet from returning a stale
        // interface-name row after a new execution.
        Util.safeClose(resultSet);
        resultSet = null;
        isFabricCommand = false;
    }

    private boolean handleSetCommand(String sql) {
        resultSet = handleSetCommand(sql, interfaceName, proxyOff);
        return resultSet != null;
    }

    /**
     * Runs a Fabric proxy SET command: turning the proxy off returns no result set, an empty SET
     * returns the interface name; also used by {@link SetQueryPreparedStatement}.
     */
    static ResultSet handleSetCommand(String sql, String interfaceName, Action proxyOff) {
        ProxyOperation.FabricSetType fabricSet = ProxyOperation.FabricSetType.parse(sql);
        if (fabricSet == ProxyOperation.FabricSetType.DB_PROXY_OFF) {
            // When DbInterfaceProxy created the statement, this action is that proxy's close, so
            // the shared connection is closed as well.
            proxyOff.execute();
            return null;
        } else if (fabricSet == ProxyOperation.FabricSetType.EMPTY_SET) {
            List<Object[]> list = new ArrayList<>(1);
            list.add(new Object[]{interfaceName});
            // One String column named value and one row; for example, interface "crm" yields a
            // single row holding "crm".
            return FabricResult.simple(new String[]{"value"}, new Type[]{String.class}, list).toResultSet();
        }
        throw new IllegalArgumentException("Illegal SET command");
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        if (resultSet != null) {
            return resultSet;
        }
        return delegate != null ? delegate.getResultSet() : null;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        if (isFabricCommand) {
            // Any locally handled command counts as one affected row.
            return 1;
        }
        return delegate != null ? delegate.getUpdateCount() : 0;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        cleanUp();
        // Rejected before anything runs, so only execute can shut the proxy down.
        if (ProxyOperation.isProxyOffCmd(sql)) {
            throw new IllegalArgumentException("Use 'execute' to turn db_proxy off");
        }
        // If the SQL yields an update count rather than a result set, this returns null instead of
        // throwing.
        return execute(sql) ? getResultSet() : null;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        cleanUp();
        if (ProxyOperation.isProxyOffCmd(sql)) {
            throw new IllegalArgumentException("Use 'execute' to turn db_proxy off");
        }
        // A result-producing execution returns 0; for example, an empty proxy SET gives 0 and a
        // reset gives 1.
        return execute(sql) ? 0 : getUpdateCount();
    }

    @Override
    public void close() throws SQLException {
        // Local state is released even when there is no delegate to close.
        cleanUp();
        if (delegate != null) {
            super.close();
        }
    }
}
