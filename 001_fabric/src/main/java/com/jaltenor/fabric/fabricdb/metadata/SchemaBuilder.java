package com.jaltenor.fabric.fabricdb.metadata;

import com.jaltenor.fabric.common.Util;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a schema (tables, columns, keys, indices, views) back from the database behind a connection:
 * through SQLite's pragmas on SQLite (a schema is an attached database; one not attached is attached from
 * its file beside the main database when that file exists), through JDBC metadata elsewhere.
 */
public class SchemaBuilder {
    /**
     * Captures the first run of digits after an opening parenthesis: "VARCHAR(40)" gives 40, and
     * "DECIMAL( 10, 2)" gives 10.
     */
    private static final Pattern SIZE = Pattern.compile("\\(\\s*(\\d+)");

    private final Connection connection;
    private final SchemaDDL ddl;

    private SchemaBuilder(Connection connection) {
        this.connection = connection;
        this.ddl = SchemaDDL.get(connection);
    }

    public static SchemaBuilder get(Connection connection) {
        return new SchemaBuilder(connection);
    }

    /**
     * The schema of that name as the database holds it; no tables when it does not exist.
     */
    public Schema build(String schemaName) throws SQLException {
        List<Table> tables = new ArrayList<>();
        List<String> views = new ArrayList<>();
        if (ddl.isSqlite()) {
            if (!ddl.attached(schemaName)) {
                File file = ddl.sibling(schemaName);
                if (file == null || !file.isFile()) {
                    return new Schema(schemaName, new Table[0], false);
                }
                ddl.createSchema(schemaName);
            }
            // The backslash escapes the underscore, which LIKE would otherwise match as any single
            // character, so only names starting with "sqlite_" are excluded.
            try (PreparedStatement ps = connection.prepareStatement("SELECT type, name FROM " + ddl.quote(schemaName)
                    + ".sqlite_master WHERE type IN ('table', 'view') AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' ORDER BY rowid");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if ("view".equals(rs.getString(1))) {
                        views.add(rs.getString(2));
                    } else {
                        // A placeholder carrying only the name; it is replaced by the full
                        // definition after the listing result set is closed.
                        tables.add(new Table(rs.getString(2), null));
                    }
                }
            }
            // Replaces each placeholder in place, so the tables keep the listing's rowid order.
            tables.replaceAll(t -> sqliteTable(schemaName, t.name));
        } else {
            DatabaseMetaData md = connection.getMetaData();
            try (ResultSet rs = md.getTables(null, schemaName, "%", new String[]{"TABLE", "VIEW"})) {
                while (rs.next()) {
                    if ("VIEW".equalsIgnoreCase(rs.getString("TABLE_TYPE"))) {
                        views.add(rs.getString("TABLE_NAME"));
                    } else {
                        tables.add(new Table(rs.getString("TABLE_NAME"), null));
                    }
                }
            }
            // jdbcTable throws the checked SQLException, which a replaceAll lambda cannot throw,
            // hence the Util.rte wrapper.
            tables.replaceAll(t -> Util.rte(() -> jdbcTable(md, schemaName, t.name)));
        }
        Table[] array = tables.toArray(Table[]::new);
        // Views are kept as names only, so the five-argument Schema constructor leaves viewQueries
        // empty.
        return new Schema(schemaName, array, buildIndex(schemaName, array).indices, views.toArray(String[]::new), false);
    }

    /**
     * A schema holding the given tables and the explicitly created indices the database holds on them.
     */
    public Schema buildIndex(String schemaName, Table[] tables) throws SQLException {
        List<Index> indices = new ArrayList<>();
        for (Table t : tables) {
            if (ddl.isSqlite()) {
                List<String[]> list = new ArrayList<>();
                // Only origin 'c' indices, those made by CREATE INDEX, are kept, which leaves out
                // the automatic indices of primary keys and UNIQUE constraints.
                try (PreparedStatement ps = connection.prepareStatement("SELECT name, \"unique\" FROM pragma_index_list(?, ?) WHERE origin = 'c'")) {
                    ps.setString(1, t.name);
                    ps.setString(2, schemaName);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            list.add(new String[]{rs.getString(1), rs.getString(2)});
                        }
                    }
                }
                for (String[] idx : list) {
                    List<IndexColumn> cols = new ArrayList<>();
                    // key = 1 keeps the index's own key columns and drops the auxiliary rowid
                    // column that xinfo appends; name IS NOT NULL skips columns that have no name.
                    try (PreparedStatement ps = connection.prepareStatement("SELECT name, \"desc\" FROM pragma_index_xinfo(?, ?) WHERE key = 1 AND name IS NOT NULL ORDER BY seqno")) {
                        ps.setString(1, idx[0]);
                        ps.setString(2, schemaName);
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                // desc is 1 for a descending column, so 0 means ascending.
                                cols.add(new IndexColumn(rs.getString(1), rs.getInt(2) == 0));
                            }
                        }
                    }
                    // The unique flag is read as text, and "1" marks a unique index.
                    indices.add(new Index(idx[0], cols.toArray(IndexColumn[]::new), "1".equals(idx[1]), t.name));
                }
            } else {
                Map<String, List<IndexColumn>> cols = new LinkedHashMap<>();
                Map<String, Boolean> unique = new LinkedHashMap<>();
                // unique = false lists all indices, not just unique ones, and approximate = false
                // asks for exact results.
                try (ResultSet rs = connection.getMetaData().getIndexInfo(null, schemaName, t.name, false, false)) {
                    while (rs.next()) {
                        String name = rs.getString("INDEX_NAME");
                        // Rows with no index name or no column name are skipped, as is any index
                        // whose name equals the table's primary-key name, the non-SQLite
                        // counterpart of the origin filter.
                        if (name == null || rs.getString("COLUMN_NAME") == null || isPkIndex(schemaName, t, name)) {
                            continue;
                        }
                        // Each row is one index column; rows are grouped by index name in result
                        // order, and only "D" means descending, so "A" or null count as ascending.
                        cols.computeIfAbsent(name, k -> new ArrayList<>()).add(new IndexColumn(rs.getString("COLUMN_NAME"), !"D".equals(rs.getString("ASC_OR_DESC"))));
                        // Written once per column row with the same value each time, so the last
                        // write wins harmlessly.
                        unique.put(name, !rs.getBoolean("NON_UNIQUE"));
                    }
                }
                cols.forEach((name, c) -> indices.add(new Index(name, c.toArray(IndexColumn[]::new), unique.get(name), t.name)));
            }
        }
        return new Schema(schemaName, tables, indices.toArray(Index[]::new), new String[0], false);
    }

    private boolean isPkIndex(String schemaName, Table t, String indexName) throws SQLException {
        // Looks up the primary key again for every index row; it returns true only on an exact
        // match with PK_NAME, so a null PK_NAME never matches.
        try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, schemaName, t.name)) {
            while (rs.next()) {
                if (indexName.equals(rs.getString("PK_NAME"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private Table sqliteTable(String schemaName, String name) {
        return Util.rte(() -> {
            List<Column> columns = new ArrayList<>();
            // notnull is nonzero for NOT NULL, and pk is the column's 1-based position in the
            // primary key or 0, so pk > 0 marks every column of a composite key.
            try (PreparedStatement ps = connection.prepareStatement("SELECT name, type, \"notnull\", dflt_value, pk FROM pragma_table_info(?, ?) ORDER BY cid")) {
                ps.setString(1, name);
                ps.setString(2, schemaName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String type = rs.getString(2);
                        // The declared type is parsed twice: "VARCHAR(40)" gives type TEXT and
                        // size 40.
                        columns.add(new Column(rs.getString(1), typeOf(type), sizeOf(type), rs.getInt(3) != 0, rs.getInt(5) > 0, defaultOf(rs.getString(4))));
                    }
                }
            }
            // Rows of one foreign key share an id and arrive in seq order, so a composite key's
            // column pairs stay together and in order, while parents keeps each id's parent table.
            Map<Integer, List<FKConstraint.ColumnPair>> pairs = new LinkedHashMap<>();
            Map<Integer, String> parents = new LinkedHashMap<>();
            try (PreparedStatement ps = connection.prepareStatement("SELECT id, \"table\", \"from\", \"to\" FROM pragma_foreign_key_list(?, ?) ORDER BY id, seq")) {
                ps.setString(1, name);
                ps.setString(2, schemaName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        parents.put(rs.getInt(1), rs.getString(2));
                        pairs.computeIfAbsent(rs.getInt(1), k -> new ArrayList<>()).add(new FKConstraint.ColumnPair(rs.getString(3), rs.getString(4)));
                    }
                }
            }
            List<FKConstraint> fks = new ArrayList<>();
            pairs.forEach((id, p) -> fks.add(new FKConstraint("fk_" + name + "_" + id, schemaName, parents.get(id), p.toArray(FKConstraint.ColumnPair[]::new))));
            return new Table(name, columns.toArray(Column[]::new), false, fks.toArray(FKConstraint[]::new));
        });
    }

    private static Table jdbcTable(DatabaseMetaData md, String schemaName, String name) throws SQLException {
        List<String> pk = new ArrayList<>();
        // Primary-key column names are fetched first so that each column below can be marked by
        // membership.
        try (ResultSet rs = md.getPrimaryKeys(null, schemaName, name)) {
            while (rs.next()) {
                pk.add(rs.getString("COLUMN_NAME"));
            }
        }
        List<Column> columns = new ArrayList<>();
        try (ResultSet rs = md.getColumns(null, schemaName, name, "%")) {
            while (rs.next()) {
                int jdbcType = rs.getInt("DATA_TYPE");
                // Integral and boolean JDBC types map to INTEGER, floating and exact decimal types
                // to REAL, and everything else, such as dates, binaries and strings, to TEXT.
                Type type = switch (jdbcType) {
                    case Types.BIGINT, Types.INTEGER, Types.SMALLINT, Types.TINYINT, Types.BIT, Types.BOOLEAN -> Type.INTEGER;
                    case Types.DOUBLE, Types.FLOAT, Types.REAL, Types.NUMERIC, Types.DECIMAL -> Type.REAL;
                    default -> Type.TEXT;
                };
                // Only VARCHAR and CHAR keep COLUMN_SIZE; other types get 0, as sizeOf gives for a
                // SQLite type without a parenthesized number.
                int size = jdbcType == Types.VARCHAR || jdbcType == Types.CHAR ? rs.getInt("COLUMN_SIZE") : 0;
                String col = rs.getString("COLUMN_NAME");
                // A column is not-null only when NULLABLE is columnNoNulls; columnNullableUnknown
                // counts as nullable.
                columns.add(new Column(col, type, size, rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls,
                        pk.contains(col), defaultOf(rs.getString("COLUMN_DEF"))));
            }
        }
        Map<String, List<FKConstraint.ColumnPair>> pairs = new LinkedHashMap<>();
        Map<String, String[]> parents = new LinkedHashMap<>();
        try (ResultSet rs = md.getImportedKeys(null, schemaName, name)) {
            while (rs.next()) {
                // A key reported without FK_NAME is named from the child and parent tables, for
                // example fk_orders_customers.
                String fk = rs.getString("FK_NAME") == null ? "fk_" + name + "_" + rs.getString("PKTABLE_NAME") : rs.getString("FK_NAME");
                parents.put(fk, new String[]{rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME")});
                pairs.computeIfAbsent(fk, k -> new ArrayList<>()).add(new FKConstraint.ColumnPair(rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")));
            }
        }
        List<FKConstraint> fks = new ArrayList<>();
        // Each parents entry holds the parent schema at index 0 and the parent table at index 1.
        pairs.forEach((fk, p) -> fks.add(new FKConstraint(fk, parents.get(fk)[0], parents.get(fk)[1], p.toArray(FKConstraint.ColumnPair[]::new))));
        return new Table(name, columns.toArray(Column[]::new), false, fks.toArray(FKConstraint[]::new));
    }

    /**
     * The type of a declared column type by SQLite's affinity rules; NUMERIC and BLOB count as REAL and TEXT.
     */
    static Type typeOf(String declared) {
        // The INT test comes first, as in SQLite's affinity order, so "FLOATING POINT" becomes
        // INTEGER; a null or empty type falls through to TEXT.
        String t = declared == null ? "" : declared.toUpperCase();
        if (t.contains("INT")) {
            return Type.INTEGER;
        }
        if (t.contains("REAL") || t.contains("FLOA") || t.contains("DOUB") || t.contains("NUM") || t.contains("DEC")) {
            return Type.REAL;
        }
        return Type.TEXT;
    }

    private static int sizeOf(String declared) {
        // With no parenthesized digits the size is 0: "TEXT" gives 0 and "NUMERIC(12,4)" gives 12;
        // digits beyond int range make parseInt throw NumberFormatException.
        Matcher m = SIZE.matcher(declared == null ? "" : declared);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * A DEFAULT clause's text as a value: a quoted string unquoted, a number as Long or Double, NULL as null.
     */
    static Object defaultOf(String text) {
        if (text == null || text.equalsIgnoreCase("NULL")) {
            return null;
        }
        String t = text.trim();
        // Strips the outer quotes and collapses doubled quotes, so 'it''s' becomes it's.
        if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        try {
            // "42" gives Long 42 and "-1.5" or "1e3" give a Double; text that parses as neither,
            // such as CURRENT_TIMESTAMP, is returned as its trimmed string.
            return Long.parseLong(t);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(t);
            } catch (NumberFormatException e2) {
                return t;
            }
        }
    }
}
