/*
 * Wraps a JDBC source defined by environment properties. The constructor requires the connection
 * string and picks the identifier quoting from the driver name found in it. getDbConnection loads
 * the optional driver class and connects with the decrypted password. The Metadata view runs each
 * catalog query on its own connection through read, copying the rows into an in-memory row set so
 * they outlive that connection.
 */
package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.FabricEncryption.FabricEncryption;
import com.jaltenor.cdbms.dynamicJDBC.DriversDefinition;
import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.interfaces.GenericConnection;
import com.jaltenor.fabric.common.Util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * A database interface: a JDBC source reached through its connection string (dbConnString, where
 * ${NAME} takes a system property or environment variable), an optional driver class (dbDriver),
 * user and password (dbUser, dbPasswordEncrypted), as an environment defines it. Each connection
 * is new; the caller closes it.
 */
public class DbInterface implements FabricInterface {
    /**
     * Default types for getTables when the caller passes none, so only tables and views are listed
     * and other types such as system tables are left out.
     */
    private static final String[] TABLE_TYPES = {"TABLE", "VIEW"};

    public String name;
    public String interfaceTypeName;
    public String dbHost;
    public String dbPort;
    public String dbUser;
    public String dbScheme;
    public String connString;
    public String certificate;
    public DriversDefinition driver = new DriversDefinition();
    private String driverClass;
    private String password;

    public DbInterface(String name, Map<String, String> props) {
        this.name = name;
        this.interfaceTypeName = DbInterface.class.getSimpleName();
        this.connString = props.get("dbConnString");
        // Checked first because getSimpleDriverName below and every connection depend on it; a
        // missing string fails at construction rather than at the first connection.
        if (Util.isEmpty(connString)) {
            throw new IllegalArgumentException("Interface " + name + " needs a dbConnString (a JDBC URL)");
        }
        this.driverClass = props.get("dbDriver");
        this.dbHost = props.get("dbHost");
        this.dbPort = props.get("dbPort");
        this.dbUser = props.get("dbUser");
        this.dbScheme = props.get("dbScheme");
        this.password = props.get("dbPasswordEncrypted");
        if (Set.of("mysql", "mariadb").contains(getSimpleDriverName())) {
            driver.enclosureStartCharacter = "`";
            driver.enclosureEndCharacter = "`";
        }
    }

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
        // Splits on every colon and takes the second part: jdbc:oracle:thin:@h:1521:x gives jdbc,
        // oracle, thin, @h, 1521, x, so oracle. A string with no colon gives an empty name, and a
        // ${NAME} placeholder is not resolved here.
        String[] parts = connString.split(":");
        return parts.length > 1 ? parts[1].toLowerCase() : "";
    }

    @Override
    public String getCertificate() {
        return certificate;
    }

    @Override
    public Connection getDbConnection() throws SQLException {
        // Loading the class lets a driver register itself with DriverManager; with no class set,
        // DriverManager has to find a driver for the URL on its own.
        if (!Util.isEmpty(driverClass)) {
            try {
                Class.forName(driverClass);
            } catch (ClassNotFoundException e) {
                throw new SQLException("Interface " + name + ": driver class " + driverClass + " not found", e);
            }
        }
        Properties info = new Properties();
        // User and password are sent only together, and only when a user is set; a null decrypted
        // password becomes an empty string because Properties rejects null values.
        if (!Util.isEmpty(dbUser)) {
            info.setProperty("user", dbUser);
            info.setProperty("password", Util.def(FabricEncryption.decrypt(password), ""));
        }
        return DriverManager.getConnection(Util.dynamicString(connString), info);
    }

    /** A database interface is reached through JDBC only. */
    @Override
    public GenericConnection getGenericConnection() {
        throw new UnsupportedOperationException("Interface " + name + " is a database interface: use getDbConnection");
    }

    /** The environments file gives no certificate; drivers take their SSL options in dbConnString. */
    @Override
    public void registerCertificate(boolean force) throws Exception {
        // Fails only when something assigned the public certificate field; with none set it does
        // nothing, whatever force is.
        if (!Util.isEmpty(certificate)) {
            throw new IllegalStateException("Interface " + name + ": certificates are given in the driver's dbConnString options");
        }
    }

    @Override
    public void testConnection() throws Exception {
        try (Connection c = getDbConnection()) {
            // The argument is a timeout in seconds; a connection that cannot confirm it is alive
            // within it fails the test, and the try block closes it either way.
            if (!c.isValid(30)) {
                throw new SQLException("Interface " + name + ": the connection is not valid");
            }
        }
    }

    /**
     * The catalog of the database, read through JDBC metadata. Each call opens a connection, reads
     * the rows into a disconnected result set and closes the connection; forceJdbc changes
     * nothing, as no other source is read. Without types, tables and views are listed.
     */
    public Metadata getMetadata() {
        return new Metadata() {
            @Override
            public ResultSet getTables(String catalog, String schema) throws SQLException {
                // Null table name and null types list every table and view of the catalog and
                // schema.
                return getTables(catalog, schema, null, null, true);
            }

            @Override
            public ResultSet getTables(String catalog, String schema, String tableName, String[] types, boolean forceJdbc) throws SQLException {
                return read(md -> md.getTables(catalog, schema, tableName, types == null ? TABLE_TYPES : types));
            }

            @Override
            public ResultSet getTableInfo(String catalog, String schema, String tableName, boolean forceJdbc) throws SQLException {
                return read(md -> md.getColumns(catalog, schema, tableName, null));
            }

            @Override
            public ResultSet getTablePrimaryKeys(String catalog, String schema, String tableName) throws SQLException {
                return read(md -> md.getPrimaryKeys(catalog, schema, tableName));
            }

            @Override
            public ResultSet getExportedKeys(String catalog, String schema, String tableName) throws SQLException {
                return read(md -> md.getExportedKeys(catalog, schema, tableName));
            }
        };
    }

    private ResultSet read(MetadataQuery query) throws SQLException {
        // The metadata rows and the connection both close when the block ends, even on an
        // exception; populate has already copied the rows, so the returned CachedRowSet is read
        // without a connection.
        try (Connection c = getDbConnection(); ResultSet rs = query.run(c.getMetaData())) {
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(rs);
            return rows;
        }
    }

    /**
     * Lets each Metadata method pass its DatabaseMetaData call as a lambda that throws
     * SQLException, which java.util.function types do not allow.
     */
    private interface MetadataQuery {
        ResultSet run(DatabaseMetaData md) throws SQLException;
    }

    /** Nothing is held between connections. */
    @Override
    public void close() {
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
