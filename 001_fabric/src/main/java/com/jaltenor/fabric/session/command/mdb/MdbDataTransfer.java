/*
 * Copies table rows between a source JDBC connection and a target connection wrapped in IoJdbc,
 * keyed by an instance id column. exportDb reads the target schema, deletes the target rows
 * carrying the given id, then copies every local table in dependency order and stamps each row
 * with the id. importDb copies only the source rows whose id column matches. Both paths read
 * through fetchTableData, adapt the ResultSet with fetchRows and batch-insert through writeTo.
 * begin, commit and rollback drive the target transaction around these calls.
 */
package com.jaltenor.fabric.session.command.mdb;

import com.jaltenor.cdbms.shared.jdbc.delegates.ConnectionDelegate;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoCommand;
import com.jaltenor.fabric.common.io.basic.IoJdbc;
import com.jaltenor.fabric.common.jdbc.delegates.ResultSetDelegate;
import com.jaltenor.fabric.fabricdb.metadata.Column;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.fabricdb.metadata.SchemaBuilder;
import com.jaltenor.fabric.fabricdb.metadata.SchemaDDL;
import com.jaltenor.fabric.fabricdb.metadata.Table;
import com.jaltenor.fabric.fabricdb.metadata.TopologySorter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class MdbDataTransfer implements AutoCloseable {

    static final String TARGET_IID_NAME = "__iid";

    public static final String K2_PREFIX = "_k2_";

    /**
     * Used only for reads; this class never closes it.
     */
    private final Connection srcConn;
    private final IoJdbc tgtJdbc;

    public MdbDataTransfer(Connection srcConn, Connection tgtConn) {
        this.srcConn = srcConn;
        // The empty close override means that closing tgtJdbc in close() does not close tgtConn
        // through this delegate, so the caller keeps that connection.
        this.tgtJdbc = new IoJdbc(new ConnectionDelegate(tgtConn) {
            @Override
            public void close() {
            }
        });
    }

    void begin() {
        Util.rte(tgtJdbc::beginTransaction);
    }

    void commit() {
        Util.rte(tgtJdbc::commit);
    }

    void rollback() {
        Util.rte(tgtJdbc::rollback);
    }

    /**
     * Creates only the named schema; exportTable throws for any local table that has no
     * counterpart in the target schema.
     */
    public void createSchema(Schema schema) {
        Util.rte(() -> {
            SchemaDDL schemaDDL = SchemaDDL.get(tgtJdbc.connection());
            schemaDDL.createSchema(schema.name);
        });
    }

    /**
     * Returns the number of rows handed to insert batches, counted per table. Rows skipped by ON
     * CONFLICT DO NOTHING are still counted. Parents are written before children because tables
     * are sorted by dependencies.
     */
    public int exportDb(Schema localDbSchema, ColumnValue iid) {
        Schema tgtSchema = Util.rte(() -> SchemaBuilder.get(tgtJdbc.connection())
                .build(localDbSchema.name()));

        cleanTables(tgtSchema, iid);

        return Arrays.stream(TopologySorter.sortByDependencies(localDbSchema.tables))
                .mapToInt(table -> exportTable(localDbSchema.name(), table, tgtSchema, iid))
                .sum();
    }

    private void cleanTables(Schema tgtSchema, ColumnValue iid) {
        SchemaDDL ddl = SchemaDDL.get(tgtJdbc.connection());

        /* Root tables should be deleted first */
        Table[] sortedTables = TopologySorter.sortByDependencies(tgtSchema.tables);
        // Guards an empty schema. The following pass over all tables includes this table again and
        // finds no rows left with that id.
        if (sortedTables.length > 0) {
            batchDeleteTables(ddl, tgtSchema.name(), iid, sortedTables[0]);
        }

        batchDeleteTables(ddl, tgtSchema.name(), iid, tgtSchema.tables);
    }

    /**
     * Prepares and closes one DELETE per table; the id value is its only parameter.
     */
    private void batchDeleteTables(SchemaDDL ddl, String schema, ColumnValue iid, Table... tables) {
        Arrays.stream(tables)
                .map(t -> deleteByColumnSql(schema, t.name(), iid.name(), ddl))
                .forEach(query -> Util.rte(() -> {
                    try (IoCommand.Statement stmt = tgtJdbc.prepareStatement(query);) {
                        stmt.batch(iid.value());
                    }
                }));
    }

    /**
     * Matches the target table case-insensitively. Reads every source row unfiltered and adds the
     * id to each row's map before it is written. Because that map is case-insensitive, a source
     * column with the same name as the id column is overwritten.
     */
    private int exportTable(String schema, Table table, Schema tgtSchema, ColumnValue iid) {
        return Util.rte(() -> {
            Table tgtTable = Arrays.stream(tgtSchema.tables)
                    .filter(t -> t.name().equalsIgnoreCase(table.name()))
                    .findAny().orElseThrow(() -> new IllegalArgumentException("Table " + table.name() + " doesn't exist in remote database"));

            try (ResultSet rs = fetchTableData(srcConn, schema, table, SchemaDDL.get(srcConn));) {
                Rows srcDataStream = fetchRows(rs);
                // The source cursor is advanced inside writeTo's callback, so rows go from the
                // ResultSet straight into batches without being buffered.
                return writeTo(tgtSchema, tgtTable, row -> srcDataStream.next(values -> {
                    /* Export also the IID value */
                    values.put(iid.name(), iid.value());

                    row.row(values);
                }));
            }
        });
    }

    /**
     * Has no delete step, unlike exportDb. Rows that already exist with a conflicting key are left
     * as they are because the insert ends with ON CONFLICT DO NOTHING.
     */
    public int importDb(Schema remoteDbSchema, ColumnValue remoteIID) {
        Schema tgtSchema = Util.rte(() -> SchemaBuilder.get(tgtJdbc.connection())
                .build(remoteDbSchema.name()));

        return Arrays.stream(TopologySorter.sortByDependencies(remoteDbSchema.tables))
                .mapToInt(table -> importTable(remoteDbSchema.name(), table, tgtSchema, remoteIID))
                .sum();
    }

    private int importTable(String srcSchema, Table srcTable, Schema tgtSchema, ColumnValue srcIID) {
        return Util.rte(() -> {
            Table tgtTable = Arrays.stream(tgtSchema.tables)
                    .filter(t -> t.name().equalsIgnoreCase(srcTable.name()))
                    .findAny().orElseThrow(() -> new IllegalArgumentException("Table " + srcTable.name() + " doesn't exist in local database"));

            // Uses the filtered overload, so only rows whose id column equals srcIID's value are
            // read.
            try (ResultSet rs = fetchTableData(srcConn, srcSchema, srcTable, srcIID, SchemaDDL.get(srcConn));) {
                return writeTo(tgtSchema, tgtTable, fetchRows(rs));
            }
        });
    }

    @Override
    public void close() {
        Util.safeClose(tgtJdbc);
    }

    /**
     * A column name paired with its value, used for the instance id in both the WHERE filters and
     * the exported rows.
     */
    record ColumnValue(String name, Object value) {
    }

    /**
     * Feeds each row of one ResultSet to the given Row. A call moves the cursor to its end, so
     * each Rows instance can be consumed only once.
     */
    @FunctionalInterface
    private interface Rows {
        void next(Row row);
    }

    @FunctionalInterface
    private interface Row {
        void row(Map<String, Object> values);
    }

    /**
     * Builds each parameter array in the target table's column order, and any column absent from
     * the source map becomes null. Example: target columns (a, b, c) and source row {A=1, c=3}
     * give [1, null, 3]. The one-element array serves as a mutable counter inside the lambda.
     */
    private int writeTo(Schema schema, Table table, Rows srcDataStream) {
        return Util.rte(() -> {
            int[] count = new int[1];
            String insertSql = insertSql(schema, table, SchemaDDL.get(tgtJdbc.connection()));

            try (IoCommand.Statement ps = tgtJdbc.prepareStatement(insertSql)) {
                srcDataStream.next(srcValues -> {
                    Object[] tgtValues = new Object[table.columns.length];

                    for (int i = 0; i < tgtValues.length; i++) {
                        tgtValues[i] = srcValues.get(table.columns[i].name);
                    }

                    Util.rte(() -> ps.batch(tgtValues));
                    count[0]++;
                });
            }

            return count[0];
        });
    }

    /**
     * Leaves the table unqualified when schema is null.
     */
    private static String deleteByColumnSql(String schema, String table, String column, SchemaDDL ddl) {
        String qTable = schema != null ? ddl.quote(schema) + "." + ddl.quote(table) : ddl.quote(table);
        return String.format("DELETE FROM %s WHERE %s = ?;", qTable, ddl.quote(column));
    }

    /**
     * For schema s and table T with columns x and y, this produces INSERT INTO s.T (x,y) VALUES
     * (?,?) ON CONFLICT DO NOTHING;, with every name passed through quote. It has one placeholder
     * per column, in the same order as writeTo fills its values.
     */
    private static String insertSql(Schema schema, Table table, SchemaDDL ddl) {
        StringBuilder sql = new StringBuilder("INSERT INTO ");

        sql.append(ddl.quote(schema.name())).append(".");
        sql.append(ddl.quote(table.name()));
        sql.append(" (");
        sql.append(String.join(",", Arrays.stream(table.columns).map(Column::name).map(SchemaDDL::quote).toList()));
        sql.append(")");
        sql.append(" VALUES");
        sql.append(" (");

        for (int i = 0; i < table.columns.length; i++) {
            sql.append("?");
            if (i < table.columns.length - 1) {
                sql.append(",");
            }
        }

        sql.append(") ON CONFLICT DO NOTHING;");

        return sql.toString();
    }

    /**
     * Reads the metadata and column labels once, before any row is consumed. The row maps are
     * case-insensitive, so writeTo's lookups by target column name match regardless of case.
     */
    private static Rows fetchRows(ResultSet rs) {
        List<String> columns = new ArrayList<>();
        ResultSetMetaData rsmd = Util.rte(rs::getMetaData);

        Util.rte(() -> {
            int count = rsmd.getColumnCount();
            for (int i = 1; i <= count; i++) {
                columns.add(rsmd.getColumnName(i));
            }
        });

        return consumer ->
                Util.rte(() -> {
                    while (rs.next()) {
                        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

                        for (int i = 1; i <= columns.size(); i++) {
                            Object value;
                            // DATE and TIMESTAMP columns are fetched with the typed getters so
                            // that java.sql.Date and Timestamp values are passed on, not whatever
                            // getObject returns for them.
                            if (rsmd.getColumnType(i) == Types.DATE) {
                                value = rs.getDate(i);
                            } else if (rsmd.getColumnType(i) == Types.TIMESTAMP) {
                                value = rs.getTimestamp(i);
                            } else {
                                value = rs.getObject(i);
                            }

                            values.put(columns.get(i - 1), value);
                        }

                        consumer.row(values);
                    }
                });
    }

    /**
     * If the query fails, the statement is closed here and the failure is rethrown. On success,
     * the returned delegate owns the statement and closes it after the result set, so callers must
     * close the ResultSet, as the try-with-resources blocks do.
     */
    private static ResultSet fetchTableData(Connection conn, String schema, Table table, SchemaDDL ddl) {
        return Util.rte(() -> {
            Statement stmt = conn.createStatement();
            ResultSet rs;
            try {
                rs = stmt.executeQuery(String.format("SELECT * FROM %s.%s", ddl.quote(schema), ddl.quote(table.name())));
            } catch (Throwable t) {
                Util.safeClose(stmt);
                throw t;
            }
            return new ResultSetDelegate(rs) {
                @Override
                public void close() throws SQLException {
                    super.close();
                    Util.safeClose(stmt);
                }
            };
        });
    }

    /**
     * Same ownership rule as the unfiltered overload. The id value is bound as a parameter, while
     * the schema, table and column names are quoted into the SQL text.
     */
    private static ResultSet fetchTableData(Connection conn, String schema, Table table, ColumnValue iid, SchemaDDL ddl) {
        return Util.rte(() -> {
            PreparedStatement ps = conn.prepareStatement(String.format("SELECT * FROM %s.%s WHERE %s = ?", ddl.quote(schema), ddl.quote(table.name()), ddl.quote(iid.name())));
            ResultSet rs;
            try {
                ps.setObject(1, iid.value());
                rs = ps.executeQuery();
            } catch (Throwable t) {
                Util.safeClose(ps);
                throw t;
            }
            return new ResultSetDelegate(rs) {
                @Override
                public void close() throws SQLException {
                    super.close();
                    Util.safeClose(ps);
                }
            };
        });
    }
}
