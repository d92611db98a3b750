/*
 * Parses a DESCRIBE command into a kind and a name, and builds the answer rows in Java from the
 * Schema, Table and Column metadata passed in. It then hands the rows to values, which renders
 * them as a parameterized SELECT, so the caller gets an ordinary PreparedStatement. isDescribe is
 * the check a caller makes first, since prepare never looks at the first word. Schemas are sorted
 * by name ignoring case, which fixes the order of the schema list and of the ambiguity message.
 * Name lookups also ignore case.
 */
package com.jaltenor.fabric.fabricdb;

import com.jaltenor.fabric.fabricdb.metadata.Column;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.fabricdb.metadata.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The DESCRIBE statements of a micro-DB connection, answered from the deployed schemas:
 * {@code DESCRIBE [SCHEMA]} lists the schemas (schema, type, iid: the attached instance),
 * {@code DESCRIBE SCHEMA <schema>} its tables (schema, table), and
 * {@code DESCRIBE TABLE [<schema>.]<table>} the table's columns (schema, table, column, type, size,
 * not_null, primary_key, default). The rows come from a SQLite VALUES query with bound values.
 */
final class Describe {

    private Describe() {
    }

    static boolean isDescribe(String sql) {
        // Accepts DESCRIBE in any case, alone or followed by whitespace. For example, "describe
        // table t" passes, while "DESCRIBEX" fails because the character after the keyword is not
        // whitespace.
        return sql != null && sql.stripLeading().regionMatches(true, 0, "DESCRIBE", 0, 8)
                && (sql.strip().length() == 8 || Character.isWhitespace(sql.strip().charAt(8)));
    }

    /**
     * Prepares the DESCRIBE text on the SQLite connection; iid gives the instance attached under a schema.
     */
    static PreparedStatement prepare(Connection sqlite, String sql, Collection<Schema> schemas, Function<String, String> iid) throws SQLException {
        // Trailing semicolons are dropped before splitting on whitespace, so "DESCRIBE TABLE
        // a.t;;" gives DESCRIBE, TABLE, a.t. A bare DESCRIBE becomes SCHEMA with no name.
        String[] words = sql.strip().replaceAll(";+$", "").strip().split("\\s+");
        String kind = words.length > 1 ? words[1].toUpperCase(Locale.ROOT) : "SCHEMA";
        String name = words.length > 2 ? words[2] : null;
        // At most three words are allowed, so a quoted name containing a space splits into extra
        // words and is rejected.
        if (words.length > 3 || !(kind.equals("SCHEMA") || kind.equals("TABLE")) || (kind.equals("TABLE") && name == null)) {
            throw new SQLException("Usage: DESCRIBE [SCHEMA [<schema>]] | DESCRIBE TABLE [<schema>.]<table>");
        }
        List<Schema> sorted = schemas.stream().sorted(Comparator.comparing(s -> s.name.toLowerCase(Locale.ROOT))).toList();
        List<Object[]> rows = new ArrayList<>();
        if (kind.equals("SCHEMA") && name == null) {
            sorted.forEach(s -> rows.add(new Object[]{s.name, s.isCommon ? "common" : "lu", iid.apply(s.name)}));
            return values(sqlite, new String[]{"schema", "type", "iid"}, rows);
        }
        if (kind.equals("SCHEMA")) {
            Schema s = schema(sorted, unquote(name));
            Arrays.stream(s.tables).forEach(t -> rows.add(new Object[]{s.name, t.name}));
            return values(sqlite, new String[]{"schema", "table"}, rows);
        }
        // Without a dot, every schema is searched. With a dot, the text before the first dot names
        // the schema: main.orders gives schema main, table orders.
        int dot = name.indexOf('.');
        String tableName = unquote(name.substring(dot + 1));
        List<Schema> candidates = dot < 0 ? sorted : List.of(schema(sorted, unquote(name.substring(0, dot))));
        List<Schema> holders = candidates.stream().filter(s -> s.getTable(tableName) != null).toList();
        // Exactly one schema must hold the table. None gives "No table", and two or more list the
        // holders in sorted order.
        if (holders.size() != 1) {
            throw new SQLException(holders.isEmpty() ? "No table " + name + " in the deployed schemas"
                    : "Table " + tableName + " is in several schemas, name one of " + holders.stream().map(s -> s.name).collect(Collectors.joining(", ")));
        }
        Table t = holders.getFirst().getTable(tableName);
        for (Column c : t.columns) {
            // A column default is sent as text, or as SQL NULL when the column has none.
            rows.add(new Object[]{holders.getFirst().name, t.name, c.name, c.type.name(), c.size, c.notNull, c.primaryKey,
                    c.defaultValue == null ? null : String.valueOf(c.defaultValue)});
        }
        return values(sqlite, new String[]{"schema", "table", "column", "type", "size", "not_null", "primary_key", "default"}, rows);
    }

    private static Schema schema(List<Schema> schemas, String name) throws SQLException {
        for (Schema s : schemas) {
            if (s.name.equalsIgnoreCase(name)) {
                return s;
            }
        }
        throw new SQLException("Schema " + name + " is not deployed");
    }

    private static String unquote(String s) {
        // Strips one matching pair of double, single or back quotes, so "Orders" becomes Orders.
        // Mismatched quotes and one-character strings stay as they are.
        return s.length() > 1 && "\"'`".indexOf(s.charAt(0)) >= 0 && s.charAt(s.length() - 1) == s.charAt(0)
                ? s.substring(1, s.length() - 1) : s;
    }

    private static PreparedStatement values(Connection sqlite, String[] columns, List<Object[]> rows) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.length; i++) {
            // Each output column reads SQLite's implicit VALUES names column1, column2 and so on.
            // Two columns and two rows give SELECT column1 AS "schema", column2 AS "table" FROM
            // (VALUES (?, ?), (?, ?)).
            sql.append(i == 0 ? "" : ", ").append(rows.isEmpty() ? "NULL" : "column" + (i + 1)).append(" AS \"").append(columns[i]).append('"');
        }
        // With no rows, a NULL select filtered by WHERE 0 returns an empty result that still
        // carries the column names.
        if (rows.isEmpty()) {
            sql.append(" WHERE 0");
        } else {
            String row = "(" + String.join(", ", Collections.nCopies(columns.length, "?")) + ")";
            sql.append(" FROM (VALUES ").append(String.join(", ", Collections.nCopies(rows.size(), row))).append(')');
        }
        PreparedStatement ps = sqlite.prepareStatement(sql.toString());
        // Binds values row by row in column order, matching the placeholders. JDBC indices start
        // at 1.
        int p = 1;
        for (Object[] r : rows) {
            for (Object v : r) {
                ps.setObject(p++, v);
            }
        }
        return ps;
    }
}
