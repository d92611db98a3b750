/*
 * Command-line diagnostic for a JDBC driver. It connects with a URL and key/value properties
 * parsed from the arguments, optionally after loading a class or instantiating a named Driver
 * directly. With a query, it executes it, prints column types, the formatted result or update
 * count with timings, and the prepared-statement metadata for the same SQL. Without one, it dumps
 * schemas, tables and columns, first as flat listings and then schema by schema and table by
 * table. Each section catches its own failures, prints the stack trace and increments errors, so
 * later sections still run, and the total is reported at the end.
 */
package com.jaltenor.fabric.common.jdbc;

import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class JdbcTester {

    /**
     * Incremented once per throwable passed to out(Throwable), including the failure that ends go.
     */
    public int errors = 0;

    public static void main(String[] args) {
        new JdbcTester().go(args);

    }

    public void go(String... args) {
        if (args.length == 0) {
            out("Params: <jdbc url> [<property> <value> [<property> <value>...]] [test query]");
            out("Example: ./jdbc-tester.sh \"jdbc:postgresql://127.0.0.1:5432/?user=postgres\" password postgres \"SELECT 1 AS A\"");
            out("Make sure your jdbc driver is in the classpath (current directory).");
            out("If you don't pass a query, jdbc metadata will be checked.");
            out("To test with an explicit driver class, pass 'driverClass' and the class name as one of the properies.");
            out("If the driver requires to explicitly load a class before using the driver manager, add 'loadClass' parameter and the class nam.");
            return;
        }

        String jdbc = args[0];
        String loadClass = null;
        String driverClass = null;
        List<List<String>> params = new ArrayList<>();
        int i;
        // args[0] is the URL, and pairs are read as (args[i-1], args[i]) for i = 2, 4, …. Only the
        // first loadClass and driverClass are taken, and repeats fall into the connection
        // properties.
        for (i = 2; i < args.length; i += 2) {
            String key = args[i - 1];
            String value = args[i];
            if ("loadClass".equals(key) && loadClass == null) {
                loadClass = value;
            } else if ("driverClass".equals(key) && driverClass == null) {
                driverClass = value;
            } else {
                params.add(Arrays.asList(key, value));
            }
        }
        // After the loop, i is the first even index not below args.length, so an even-length
        // argument list leaves one unpaired last argument as the query. For example, url,
        // password, pg, "SELECT 1" has length 4: i stops at 4 and args[3] is the query. With
        // length 3, there is no query.
        String query = i - 1 < args.length ? args[i - 1] : null;
        Properties properties = props(params);

        out("Jdbc url: " + jdbc);
        out("Connection properties: " + properties);

        if (loadClass != null) {
            out("Loading class: " + loadClass);
            loadClass(loadClass);
        }
        LongSupplier t = Time.stopWatch();
        try (Connection c = connect(jdbc, driverClass, properties);
             Statement statement = c.createStatement()) {
            out("Connection obtained (" + t + "ms)");
            if (query != null) {
                out("Query: " + query);
                // Restarted here so the query timing excludes connection setup.
                t = Time.stopWatch();
                if (statement.execute(query)) {
                    out("Query returned (%sms)".formatted(t));
                    ResultSet rs = statement.getResultSet();
                    types(rs.getMetaData());
                    // The table is buffered first, so the iteration time is printed before the
                    // table itself.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    JdbcUtil.resultToStream(rs, baos, true, 160);
                    out("Result set iterated (%sms)".formatted(t));
                    out(baos.toString());
                } else {
                    out("Query update count: " + statement.getUpdateCount() + " (" + t + "ms)");
                }

                // Prepares the same SQL again after running it, to see whether the driver can
                // describe the columns without executing.
                analyzePrepare(c, query);
            } else {
                analyzeMetadata(c);
            }
            out("--- done with %s errors".formatted(errors));
        } catch (Throwable e) {
            out(e);
        }
    }

    /**
     * Without a driver class, DriverManager picks the driver from the URL. Otherwise the class is
     * instantiated through its public no-arg constructor and asked to connect directly, bypassing
     * DriverManager registration.
     */
    private Connection connect(String jdbc, String driverClassName, Properties properties) throws SQLException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        if (driverClassName == null) {
            return DriverManager.getConnection(jdbc, properties);
        }
        out("Using jdbc driver: " + driverClassName);
        @SuppressWarnings("unchecked")
        Class<Driver> driverClass = (Class<Driver>) Class.forName(driverClassName);
        Driver driver = driverClass.getConstructor().newInstance();
        return driver.connect(jdbc, properties);
    }

    /**
     * A failed load is printed and counted but does not stop the connection attempt.
     */
    private void loadClass(String loadClass) {
        try {
            Class.forName(loadClass);
        } catch (Throwable e) {
            out(e);
        }
    }

    private void analyzeMetadata(Connection c) {
        try {
            out("Metadata test all:");
            DatabaseMetaData md = c.getMetaData();
            schemas(md);
            tables(md);
            columns(md);
            out("Metadata test hierarchy:");
            forEachSchema(md);
        } catch (Throwable e) {
            out(e);
        }
    }

    /**
     * In the standard getSchemas result, column 1 is the schema and column 2 is the catalog, hence
     * the swapped order. Any SQLException from a table aborts the whole hierarchy walk through
     * analyzeMetadata's catch.
     */
    private void forEachSchema(DatabaseMetaData md) throws SQLException {
        try (ResultSet rs = md.getSchemas()) {
            while (rs.next()) {
                forEachTable(md, rs.getString(2), rs.getString(1));
            }
        }
    }

    /**
     * In the getTables result, columns 1–3 are catalog, schema and table name, and null patterns
     * select all tables in the schema.
     */
    private void forEachTable(DatabaseMetaData md, String catalog, String schema) throws SQLException {
        try (ResultSet rs = md.getTables(catalog, schema, null, null)) {
            while (rs.next()) {
                columns(md, rs.getString(1), rs.getString(2), rs.getString(3));
            }
        }
    }

    private void columns(DatabaseMetaData md, String catalog, String schema, String table) throws SQLException {
        var sw = Time.stopWatch();
        try (ResultSet rs = md.getColumns(catalog, schema, table, null)) {
            String s = JdbcUtil.toString(rs);
            out("Table data %s.%s.%s (%sms):".formatted(catalog, schema, table, sw));
            out(s);
        } catch (SQLException e) {
            out("Error at: Table data %s.%s.%s (%sms):".formatted(catalog, schema, table, sw));
            throw e;
        }
    }

    private void columns(DatabaseMetaData md) {
        try {
            var sw = Time.stopWatch();
            String s = JdbcUtil.toString(md.getColumns(null, null, null, null));
            out("All Columns (%sms):".formatted(sw));
            out(s);
        } catch (Throwable e) {
            out(e);
        }
    }

    private void tables(DatabaseMetaData md) {
        try {
            var sw = Time.stopWatch();
            // Restricts the flat listing to these three table types, whereas the per-schema walk
            // passes null and sees every type.
            String s = JdbcUtil.toString(md.getTables(null, null, null, new String[]{"TABLE", "VIEW", "SYSTEM TABLE"}));
            out("All Tables (%sms):".formatted(sw));
            out(s);
        } catch (Throwable e) {
            out(e);
        }
    }

    private void schemas(DatabaseMetaData md) {
        try {
            var sw = Time.stopWatch();
            String s = JdbcUtil.toString(md.getSchemas());
            out("All Schemas (%sms):".formatted(sw));
            out(s);
        } catch (Throwable e) {
            out(e);
        }
    }

    private void analyzePrepare(Connection connect, String sql) {
        try (PreparedStatement ps = connect.prepareStatement(sql)) {
            out("---");
            out("Getting prepared statement metadata without executing: ");
            typesString(ps.getMetaData());
        } catch (Throwable e) {
            out(e);
        }

    }

    private void types(ResultSetMetaData metaData) {
        try {
            typesString(metaData);
        } catch (Throwable e) {
            out("While getting types from result set: ");
            out(e);
        }
    }

    private void typesString(ResultSetMetaData metaData) throws SQLException {
        // Maps each vendor type code to its JDBCType name. A code JDBCType does not know raises an
        // exception that the caller's catch prints and counts.
        String types = IntStream.range(0, metaData.getColumnCount()).mapToObj(i -> Util.rte(() -> JDBCType.valueOf(metaData.getColumnType(i + 1))).toString()).collect(Collectors.joining(","));
        out("Types: " + types);
    }

    /**
     * A repeated ordinary key keeps its last value, because setProperty overwrites.
     */
    private Properties props(List<List<String>> params) {
        Properties properties = new Properties();
        params.forEach(pair -> properties.setProperty(pair.get(0),
                pair.get(1)));
        return properties;
    }

    private void out(Throwable e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(baos));
        out(baos.toString());
        errors++;
    }

    /**
     * Protected so a subclass can redirect all output, including stack traces, away from standard
     * out.
     */
    protected void out(String text) {
        System.out.println(text);
    }

}
