/*
 * Holds the analysis of one SELECT as immutable data: each SqlInfo lists the columns and tables it
 * reads and the SqlInfo of its inner queries, and the nested SqlTable and SqlColumn classes are
 * value objects compared by all their fields.
 */
package com.jaltenor.fabric.parser.analyzer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * What a SQL statement reads: its type, the columns and tables it names, and its inner queries.
 */
public class SqlInfo {

    /**
     * The kind of statement analyzed.
     */
    public enum Type {
        SELECT
    }

    private final Type type;
    private final List<SqlColumn> columns;
    private final List<SqlTable> tables;
    private final List<SqlInfo> innerSqls;

    public SqlInfo(Type type, Collection<SqlColumn> columns, Collection<SqlTable> tables, Collection<SqlInfo> innerSqls) {
        this.type = type;
        // Each collection is copied into an unmodifiable list, so later changes to the caller's
        // collections do not show here and the lists the getters return reject changes; a null
        // collection throws NullPointerException.
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        this.tables = Collections.unmodifiableList(new ArrayList<>(tables));
        this.innerSqls = Collections.unmodifiableList(new ArrayList<>(innerSqls));
    }

    public Type getType() {
        return type;
    }

    public List<SqlColumn> getColumns() {
        return columns;
    }

    public List<SqlTable> getTables() {
        return tables;
    }

    public List<SqlInfo> getInnerSqls() {
        return innerSqls;
    }

    /**
     * A table named in the statement: schema (null when not written), name, and whether all its
     * columns are selected ("*").
     */
    public static class SqlTable {
        private final String schema;
        private final String name;
        private final boolean allColumns;

        public SqlTable(String schema, String name, boolean allColumns) {
            this.schema = schema;
            this.name = name;
            this.allColumns = allColumns;
        }

        public String getSchema() {
            return schema;
        }

        public String getName() {
            return name;
        }

        public boolean isAllColumns() {
            return allColumns;
        }

        @Override
        public boolean equals(Object o) {
            // The allColumns flag takes part in equality, so the same schema and name read with
            // and without "*" are two different tables.
            return o instanceof SqlTable t && allColumns == t.allColumns && Objects.equals(schema, t.schema)
                    && Objects.equals(name, t.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(schema, name, allColumns);
        }

        @Override
        public String toString() {
            // Gives schema.name, or the bare name when no schema was written, e.g. "sales.orders"
            // or "orders".
            return schema == null ? name : schema + "." + name;
        }
    }

    /**
     * A column named in the statement: name, alias (null when none) and the table it belongs to
     * (null when unknown).
     */
    public static class SqlColumn {
        private final String name;
        private final String alias;
        private final SqlTable table;

        public SqlColumn(String name, SqlTable table) {
            this(name, null, table);
        }

        public SqlColumn(String name, String alias, SqlTable table) {
            this.name = name;
            this.alias = alias;
            this.table = table;
        }

        public String getName() {
            return name;
        }

        public String getAlias() {
            return alias;
        }

        public SqlTable getTable() {
            return table;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only when name, alias and table all match, so the analyzer's LinkedHashSet
            // keeps a column selected twice under different aliases as two entries.
            return o instanceof SqlColumn c && Objects.equals(name, c.name) && Objects.equals(alias, c.alias)
                    && Objects.equals(table, c.table);
        }

        @Override
        public int hashCode() {
            // Includes the table's hash, which in turn covers its allColumns flag, matching what
            // equals compares.
            return Objects.hash(name, alias, table);
        }

        @Override
        public String toString() {
            // Only the name is shown, so two unequal columns with different aliases or tables can
            // print alike.
            return name;
        }
    }
}
