package com.jaltenor.fabric.fabricdb.metadata;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.jdbc.JdbcUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The DDL dialect of the database behind a connection: identifier quoting, schema creation and the
 * statements that create tables and indices. On SQLite a schema is a database file attached under its
 * name; a new one is the file {@code <name>.db} beside the main database file.
 */
public class SchemaDDL {
    private final Connection connection;
    private final boolean sqlite;

    private SchemaDDL(Connection connection, boolean sqlite) {
        this.connection = connection;
        this.sqlite = sqlite;
    }

    /**
     * The dialect of the database behind the connection.
     */
    public static SchemaDDL get(Connection connection) {
        String product = Util.rte(() -> connection.getMetaData().getDatabaseProductName());
        return new SchemaDDL(connection, product != null && product.toLowerCase().contains("sqlite"));
    }

    public boolean isSqlite() {
        return sqlite;
    }

    /**
     * The identifier in double quotes, with inner double quotes doubled.
     */
    public static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * The table qualified with its schema.
     */
    public String table(String schema, String table) {
        return quote(schema) + "." + quote(table);
    }

    /**
     * The statement that creates the schema of that name. On SQLite: attaching {@code <name>.db} beside the
     * main database file (its one parameter, see {@link #createSchema}), or, when the schema is attached
     * already, a read of its schema version.
     */
    public String create(String schemaName) {
        if (!sqlite) {
            return "CREATE SCHEMA IF NOT EXISTS " + quote(schemaName);
        }
        if (attached(schemaName)) {
            return "PRAGMA " + quote(schemaName) + ".schema_version";
        }
        File file = sibling(schemaName);
        if (file == null) {
            throw new IllegalStateException("Cannot create schema " + schemaName + ": the main database has no file");
        }
        return "ATTACH DATABASE ? AS " + quote(schemaName);
    }

    /**
     * Creates the schema of that name with the statement of {@link #create}, binding the file it
     * attaches.
     */
    public void createSchema(String schemaName) throws SQLException {
        String sql = create(schemaName);
        if (sql.startsWith("ATTACH")) {
            JdbcUtil.execute(connection, sql, sibling(schemaName).getPath());
        } else {
            execute(sql);
        }
    }

    /**
     * SQLite only: whether a database is attached under that name (ignoring case).
     */
    public boolean attached(String schemaName) {
        return Util.rte(() -> {
            try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM pragma_database_list WHERE name = ? COLLATE NOCASE")) {
                ps.setString(1, schemaName);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        });
    }

    /**
     * SQLite only: the file a schema of that name lives in, beside the main database file; null when the
     * main database is not a file.
     */
    public File sibling(String schemaName) {
        String main = Util.rte(() -> {
            try (PreparedStatement ps = connection.prepareStatement("SELECT file FROM pragma_database_list WHERE name = 'main'");
                 ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        });
        return Util.isEmpty(main) ? null : new File(new File(main).getAbsoluteFile().getParentFile(), schemaName + ".db");
    }

    public String typeName(Type type) {
        if (sqlite) {
            return type.name();
        }
        return switch (type) {
            case INTEGER -> "BIGINT";
            case REAL -> "DOUBLE PRECISION";
            case TEXT -> "TEXT";
        };
    }

    /**
     * A value as an SQL literal (for DEFAULT clauses).
     */
    public String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value instanceof Boolean b ? (b ? "1" : "0") : value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * CREATE TABLE of {@code table} in {@code schema} under the name {@code name}: columns, primary key
     * (in column order) and foreign keys.
     */
    public String createTable(String schema, Table table, String name) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table(schema, name)).append(" (");
        sb.append(Arrays.stream(table.columns).map(this::column).collect(Collectors.joining(", ")));
        List<String> pk = Arrays.stream(table.columns).filter(c -> c.primaryKey).map(c -> quote(c.name)).toList();
        if (!pk.isEmpty()) {
            sb.append(", PRIMARY KEY (").append(String.join(", ", pk)).append(")");
        }
        for (FKConstraint fk : table.fks) {
            String parent = sqlite ? quote(fk.parentTable) : table(Util.isEmpty(fk.parentSchema) ? schema : fk.parentSchema, fk.parentTable);
            sb.append(", FOREIGN KEY (")
                    .append(Arrays.stream(fk.columns).map(p -> quote(p.column)).collect(Collectors.joining(", ")))
                    .append(") REFERENCES ").append(parent).append(" (")
                    .append(Arrays.stream(fk.columns).map(p -> quote(p.parentColumn)).collect(Collectors.joining(", ")))
                    .append(")");
        }
        return sb.append(")").toString();
    }

    /**
     * A column definition: name, type, NOT NULL and DEFAULT.
     */
    public String column(Column c) {
        return quote(c.name) + " " + typeName(c.type) + (c.notNull ? " NOT NULL" : "")
                + (c.defaultValue != null ? " DEFAULT " + literal(c.defaultValue) : "");
    }

    /**
     * CREATE INDEX of the index on its table in {@code schema}.
     */
    public String createIndex(String schema, Index index) {
        String cols = Arrays.stream(index.columns).map(c -> quote(c.name) + (c.ascending ? "" : " DESC")).collect(Collectors.joining(", "));
        String head = "CREATE " + (index.unique ? "UNIQUE " : "") + "INDEX ";
        return sqlite
                ? head + table(schema, index.name) + " ON " + quote(index.tableName) + " (" + cols + ")"
                : head + quote(index.name) + " ON " + table(schema, index.tableName) + " (" + cols + ")";
    }

    public String dropIndex(String schema, String index) {
        return "DROP INDEX " + table(schema, index);
    }

    public String dropTable(String schema, String table) {
        return "DROP TABLE " + table(schema, table);
    }

    public String createView(String schema, String view, String query) {
        return "CREATE VIEW " + table(schema, view) + " AS " + query;
    }

    public String dropView(String schema, String view) {
        return "DROP VIEW IF EXISTS " + table(schema, view);
    }

    /**
     * Renames a table of the schema; the new name is not qualified.
     */
    public String renameTable(String schema, String from, String to) {
        return "ALTER TABLE " + table(schema, from) + " RENAME TO " + quote(to);
    }

    public String addColumn(String schema, String table, Column c) {
        return "ALTER TABLE " + table(schema, table) + " ADD COLUMN " + column(c);
    }

    /**
     * Runs a statement on the connection.
     */
    void execute(String sql) throws SQLException {
        try (var s = connection.createStatement()) {
            s.execute(sql);
        }
    }
}
