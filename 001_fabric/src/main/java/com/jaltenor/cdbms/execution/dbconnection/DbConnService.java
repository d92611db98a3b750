package com.jaltenor.cdbms.execution.dbconnection;

import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.cdbms.exceptions.SyncException;
import com.jaltenor.cdbms.execution.ExecutionService;
import com.jaltenor.cdbms.execution.SyncExecutionOptions;
import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.shared.logging.LogEntry;
import com.jaltenor.cdbms.shared.logging.MsgId;
import com.jaltenor.fabric.common.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The source-database connection service of a sync: connections to interfaces, limited by the
 * time the sync has left.
 */
public class DbConnService implements ExecutionService {

    private final SyncExecutionOptions options;
    private final Supplier<Integer> remainingSeconds;
    private final Map<String, Connection> connections = new LinkedHashMap<>();

    public DbConnService(SyncExecutionOptions options, Supplier<Integer> remainingSeconds) {
        this.options = options;
        this.remainingSeconds = remainingSeconds;
    }

    /**
     * The connection of the sync to the database interface of that name in the session's
     * environment, opened on first use and kept until the sync ends; a missing interface or a
     * failed connect fails the sync as a source-connection failure.
     */
    public synchronized Connection getConnection(String interfaceName) {
        Connection c = connections.get(interfaceName);
        if (c != null) {
            return c;
        }
        String env = options.session() == null ? null : options.session().environment();
        FabricInterface iface = InterfacesManager.getInstance().getInterface(interfaceName, env);
        if (iface == null) {
            throw sourceFailure(String.format("Interface %s is not defined in environment %s", interfaceName,
                    Util.def(env, InterfacesManager.getInstance().getActiveEnvironment())), null);
        }
        try {
            c = iface.getDbConnection();
        } catch (Exception e) {
            throw sourceFailure(String.format("Failed to connect to interface %s: %s", interfaceName, e.getMessage()), e);
        }
        connections.put(interfaceName, c);
        return c;
    }

    /** Limits the statement to the seconds the sync has left; none left fails at once. */
    public void applyTimeout(Statement statement) throws SQLException {
        Integer left = remainingSeconds == null ? null : remainingSeconds.get();
        if (left == null) {
            return;
        }
        if (left <= 0) {
            throw new SQLTimeoutException("The sync has no time left to query its sources");
        }
        statement.setQueryTimeout(left);
    }

    private static SyncException sourceFailure(String message, Exception cause) {
        LogEntry entry = cause == null ? new LogEntry(message, LogEntry.Level.ERROR, MsgId.APPLICATION_ERROR) : new LogEntry(cause);
        return new SyncException(message, entry, CdbmsException.ErrorCodes.FAILED_CONNECTING_TO_SOURCE) {
        };
    }

    /** Closes the connections the sync opened. */
    @Override
    public synchronized void close() {
        connections.values().forEach(Util::safeClose);
        connections.clear();
    }
}
