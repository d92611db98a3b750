package com.jaltenor.cdbms.shared.user;

import com.jaltenor.cdbms.execution.Execution;
import com.jaltenor.cdbms.execution.ExecutionInput;
import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.lut.FunctionDef;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.Db;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.internalDb.InternalDb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The API that project code (LU functions, actors) calls on the server: the log, the LU type of
 * the current execution and the database interfaces by name.
 */
public final class UserCode {

    public static final Log log = Log.a(UserCode.class);
    /** The interface name of the Fabric session of the current execution. */
    public static final String FABRIC_DB = "FabricDB";
    /** The interface name of the system DB. */
    public static final String SYSTEM_DB = "dbCassandra";

    private UserCode() {
    }

    /**
     * The LU type of the execution running on this thread.
     */
    public static LUType getLuType() {
        return input().luType();
    }

    /**
     * The Fabric session of the execution running on this thread.
     */
    public static Session fabric() {
        return input().session();
    }

    private static ExecutionInput input() {
        Execution<?, ?> execution = FunctionDef.currentExecution();
        if (execution == null || execution.context() == null) {
            throw new IllegalStateException("No LU function or actor runs on this thread");
        }
        return execution.context().input();
    }

    /**
     * The database interface with the name, e.g. "FabricDB" for the Fabric session itself,
     * "dbCassandra" for the system DB, else a database interface of the active environment.
     */
    public static Db db(String interfaceName) {
        if (FABRIC_DB.equalsIgnoreCase(interfaceName)) {
            Session session = fabric();
            return new JdbcDb(() -> session, false);
        }
        if (SYSTEM_DB.equalsIgnoreCase(interfaceName)) {
            return new JdbcDb(InternalDb.instance::connection, true);
        }
        FabricInterface fabricInterface = InterfacesManager.getInstance().getInterface(interfaceName);
        if (fabricInterface == null) {
            throw new IllegalArgumentException("Interface " + interfaceName + " is not defined in the active environment");
        }
        return new JdbcDb(fabricInterface::getDbConnection, true);
    }

    private interface Connector {
        Connection connect() throws SQLException;
    }

    /** A Db over a JDBC connection; an owned connection is opened per statement and closed after it. */
    private record JdbcDb(Connector connector, boolean owned) implements Db {

        @Override
        public void execute(String sql, Object... params) throws SQLException {
            Connection c = connector.connect();
            try (PreparedStatement ps = prepare(c, sql, params)) {
                ps.execute();
            } finally {
                if (owned) {
                    c.close();
                }
            }
        }

        @Override
        public Rows fetch(String sql, Object... params) throws SQLException {
            Connection c = connector.connect();
            PreparedStatement ps = null;
            try {
                ps = prepare(c, sql, params);
                ResultSet rs = ps.executeQuery();
                PreparedStatement statement = ps;
                return new Rows() {
                    @Override
                    public Object firstValue() throws SQLException {
                        return rs.next() ? rs.getObject(1) : null;
                    }

                    @Override
                    public void close() throws SQLException {
                        Util.safeClose(rs);
                        Util.safeClose(statement);
                        if (owned) {
                            c.close();
                        }
                    }
                };
            } catch (SQLException | RuntimeException e) {
                Util.safeClose(ps);
                if (owned) {
                    Util.safeClose(c);
                }
                throw e;
            }
        }

        private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
            PreparedStatement ps = c.prepareStatement(sql);
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps;
        }
    }
}
