package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.dynamicJDBC.DriversDefinition;
import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.interfaces.GenericConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A database interface: a JDBC source reached through a driver, host, port, user and schema.
 */
public class DbInterface implements FabricInterface {

    public String name;
    public String interfaceTypeName;
    public String dbHost;
    public String dbPort;
    public String dbUser;
    public String dbScheme;
    public String connString;
    public String certificate;
    public DriversDefinition driver;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getInterfaceTypeName() {
        return interfaceTypeName;
    }

    public String getDbHost() {
        return dbHost;
    }

    public String getDbUser() {
        return dbUser;
    }

    /** The short name of the driver, e.g. "oracle". */
    public String getSimpleDriverName() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public String getCertificate() {
        return certificate;
    }

    @Override
    public Connection getDbConnection() throws SQLException {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public GenericConnection getGenericConnection() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void registerCertificate(boolean force) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void testConnection() throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    /** The catalog of the database, read through the driver's metadata queries or JDBC. */
    public Metadata getMetadata() {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("gap");
    }

    /** Catalog queries against the database of the interface. */
    public interface Metadata {
        ResultSet getTables(String catalog, String schema) throws SQLException;

        ResultSet getTables(String catalog, String schema, String tableName, String[] types, boolean forceJdbc) throws SQLException;

        ResultSet getTableInfo(String catalog, String schema, String tableName, boolean forceJdbc) throws SQLException;

        ResultSet getTablePrimaryKeys(String catalog, String schema, String tableName) throws SQLException;

        ResultSet getExportedKeys(String catalog, String schema, String tableName) throws SQLException;
    }
}
