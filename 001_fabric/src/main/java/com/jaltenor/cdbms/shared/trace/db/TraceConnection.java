package com.jaltenor.cdbms.shared.trace.db;

import com.jaltenor.cdbms.shared.jdbc.delegates.ConnectionDelegate;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection opened under a name by which traces and logs refer to it, e.g.
 * "fabric-remote-10.0.0.7".
 */
public class TraceConnection extends ConnectionDelegate {

    /**
     * Opens a connection.
     */
    @FunctionalInterface
    public interface Connector {
        Connection get() throws SQLException;
    }

    private final String name;

    private TraceConnection(Connection connection, String name) {
        super(connection);
        this.name = name;
    }

    public static Connection wrap(Connector connector, String name) throws SQLException {
        return new TraceConnection(connector.get(), name);
    }

    @Override
    public String toString() {
        return name;
    }
}
