/*
 * Turns a plain Statement into a router over the proxy. execute sends begin, commit and rollback
 * to the proxy and set to handleSetCommand. Any other text is first parsed as a Fabric internal
 * command, or else runs as SQL through the inherited statement. The row count or result set goes
 * into inherited fields, which executeQuery and executeUpdate read back.
 */
package com.jaltenor.fabric.systemDbProxy;

import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.io.IoCommand;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.internalDb.InternalDbConfig;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SystemDbProxyStatement extends SystemDbProxyPreparedStatement {
    /**
     * The logger is named after the parent class, so these lines appear under its name.
     */
    private static final Log log = Log.a(SystemDbProxyPreparedStatement.class);
    private static final InternalDbConfig config = Configurator.load(InternalDbConfig.class);

    public SystemDbProxyStatement(IoSession ioSession, SystemDbProxy proxy) {
        // No SQL is bound here; each execute call passes its own query text.
        super(null, ioSession, proxy);
    }

    @Override
    public boolean execute(String query) throws SQLException {
        if (config.LOG_QUERIES) {
            log.info("SystemDbProxy Executing query: " + query);
        }
        // Runs before every branch, including the early returns for transaction and set commands.
        cleanUp();
        // The match is a case-insensitive prefix test, so "BEGIN WORK" and "Settings..." match
        // begin and set respectively.
        if (Utils.startsWithIgnoreCase(query, "begin")) {
            proxy.beginTransaction();
            return false;
        }
        if (Utils.startsWithIgnoreCase(query, "commit")) {
            proxy.commit();
            return false;
        }
        if (Utils.startsWithIgnoreCase(query, "rollback")) {
            proxy.rollback();
            return false;
        }
        if (Utils.startsWithIgnoreCase(query, "set")) {
            return handleSetCommand(query);
        }
        // try to execute Fabric specific command
        Util.rte(() -> {
            InternalDbIoSessionCommand internalDbIoSessionCmd = InternalDbIoSessionCommand.parse(query);
            // NONE means the text is not a Fabric command; it then runs on the inherited statement
            // with the query as its only argument.
            IoCommand.Result r = internalDbIoSessionCmd != InternalDbIoSessionCommand.NONE ? internalDbIoSessionCmd.execute(null) :
                    stmt.execute(new Object[]{query});

            InternalDbResult internalDbResult = new InternalDbResult(r);
            rowsAffected = internalDbResult.rowsAffected();
            // A negative row count marks a result-producing query; only then is a result set
            // built, which makes execute return true.
            if (rowsAffected < 0) {
                resultSet = toResultSet(internalDbResult);
            }
        });

        return resultSet != null;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // Returns null rather than an empty result set when the query produced no rows result.
        if (execute(sql)) {
            return getResultSet();
        }
        return null;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        // Returns the update count only when no result set was produced; a query yields 0.
        if (!execute(sql)) {
            return getUpdateCount();
        }
        return 0;
    }
}
