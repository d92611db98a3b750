/*
 * Wraps a SET statement in db-proxy mode as a PreparedStatement. Its behaviour is fixed at
 * construction by the SetType parsed from the SQL. Only a DB_SET gets a real statement prepared on
 * the given connection, and the delegate forwards calls to it. For the other types the delegate
 * wraps null, so every override that could reach it checks dbStatement first. A reset runs the
 * session-reset action, and a Fabric SET command is answered by ProxyStatement.handleSetCommand,
 * whose result set is kept until the next execution or close.
 */
package com.jaltenor.fabric.DbProxy;

import com.jaltenor.cdbms.shared.utils.Action;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.SimpleParameterMetaData;
import com.jaltenor.fabric.common.jdbc.delegates.PreparedStatementDelegate;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The prepared-statement twin of {@link ProxyStatement} for SET statements in db-proxy mode.
 * Fabric proxy SET commands and the session reset are handled here; an ordinary database SET is
 * prepared on the interface connection and forwarded to it.
 */
public class SetQueryPreparedStatement extends PreparedStatementDelegate {
    private final String sql;
    private final String interfaceName;
    private final Action proxyOff;
    private final Action sessionReset;
    private final ProxyOperation.SetType setType;
    /**
     * Set by execute for a reset or a Fabric command so that getUpdateCount reports 1. cleanUp
     * clears it before each execution.
     */
    private boolean isFabricCommand = false;
    private final PreparedStatement dbStatement;
    /**
     * The result of the last Fabric SET command. cleanUp closes and drops it.
     */
    private ResultSet resultSet;

    public SetQueryPreparedStatement(String sql, String interfaceName, Action proxyOff, Action sessionReset, Connection conn) throws SQLException {
        // SetType.parse decides once, here, which path every later call takes.
        this(sql, interfaceName, proxyOff, sessionReset, ProxyOperation.SetType.parse(sql), conn);
    }

    /**
     * Prepares a database statement only for DB_SET, so a proxy command never reaches the
     * connection.
     */
    private SetQueryPreparedStatement(String sql, String interfaceName, Action proxyOff, Action sessionReset,
                                      ProxyOperation.SetType setType, Connection conn) throws SQLException {
        this(sql, interfaceName, proxyOff, sessionReset, setType,
                setType == ProxyOperation.SetType.DB_SET ? conn.prepareStatement(sql) : null);
    }

    private SetQueryPreparedStatement(String sql, String interfaceName, Action proxyOff, Action sessionReset,
                                      ProxyOperation.SetType setType, PreparedStatement dbStatement) {
        super(dbStatement);
        this.sql = sql;
        this.interfaceName = interfaceName;
        this.proxyOff = proxyOff;
        this.sessionReset = sessionReset;
        this.setType = setType;
        this.dbStatement = dbStatement;
    }

    @Override
    public boolean execute() throws SQLException {
        // Closes the previous command's result set and clears the flag, so nothing from an earlier
        // execution is reported for this one.
        cleanUp();
        if (setType == ProxyOperation.SetType.RESET_SESSION) {
            sessionReset.execute();
            isFabricCommand = true;
            // A reset has no result set, so false is returned; getUpdateCount then reports 1.
            return false;
        } else if (setType == ProxyOperation.SetType.FABRIC_SET_COMMAND) {
            isFabricCommand = true;
            // True only when the SET command produced a result set.
            return handleSetCommand();
        }
        // Only DB_SET gets here, and it is forwarded to the prepared database statement.
        return super.execute();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        cleanUp();
        if (setType == ProxyOperation.SetType.DB_SET) {
            return super.executeQuery();
        }
        // Turning the proxy off is refused here and in executeUpdate; only execute accepts it.
        if (ProxyOperation.isProxyOffCmd(sql)) {
            throw new IllegalArgumentException("Use 'execute' to turn db_proxy off");
        }
        // For a proxy command, returns that command's result set, or null when it produced none.
        return execute() ? getResultSet() : null;
    }

    @Override
    public int executeUpdate() throws SQLException {
        cleanUp();
        if (setType == ProxyOperation.SetType.DB_SET) {
            return super.executeUpdate();
        }
        if (ProxyOperation.isProxyOffCmd(sql)) {
            throw new IllegalArgumentException("Use 'execute' to turn db_proxy off");
        }
        // Returns 1 only for a Fabric command that produced a result set, since getUpdateCount
        // sees isFabricCommand. A reset returns false from execute and so gives 0.
        return execute() ? getUpdateCount() : 0;
    }

    private void cleanUp() {
        Util.safeClose(resultSet);
        resultSet = null;
        isFabricCommand = false;
    }

    private boolean handleSetCommand() {
        resultSet = ProxyStatement.handleSetCommand(sql, interfaceName, proxyOff);
        return resultSet != null;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        if (resultSet != null) {
            return resultSet;
        }
        // With neither a command result nor a database statement, null is returned instead of
        // calling the delegate, which wraps null.
        return dbStatement != null ? super.getResultSet() : null;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        if (isFabricCommand) {
            return 1;
        }
        // Without a database statement and outside a Fabric command, 0 is reported without
        // touching the null delegate.
        return dbStatement != null ? super.getUpdateCount() : 0;
    }

    /**
     * A database SET has its statement's parameters; a proxy SET command takes none, and what is
     * bound to it is dropped.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return dbStatement != null ? super.getParameterMetaData() : new SimpleParameterMetaData(new int[0]);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        // Values bound to a proxy command are ignored, which matches its empty parameter metadata.
        if (dbStatement != null) {
            super.setObject(parameterIndex, x);
        }
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        if (dbStatement != null) {
            super.setMaxRows(max);
        }
    }

    @Override
    public void close() throws SQLException {
        // cleanUp closes any command result set. The delegate is closed only when it wraps a real
        // statement.
        cleanUp();
        if (dbStatement != null) {
            super.close();
        }
    }
}
