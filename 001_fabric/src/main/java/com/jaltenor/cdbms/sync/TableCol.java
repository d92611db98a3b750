package com.jaltenor.cdbms.sync;

import com.jaltenor.fabric.parser.statement.select.PlainSelect;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.FromItem;

import java.util.List;
import java.util.Objects;

/**
 * A column, optionally qualified by a table or alias, as written into a generated WHERE clause.
 */
public class TableCol {
    private final String table;
    private final String column;

    public TableCol(String table, String column) {
        this.table = table;
        this.column = column;
    }

    /**
     * The columns qualified by the table or alias of the select they belong to: the main (first)
     * FROM item's alias, or its table name when the select joins other tables; a lone table
     * without alias leaves them unqualified.
     */
    public static List<TableCol> mapWhereCols(List<String> columns, PlainSelect select) {
        FromItem from = select.jsql().getFromItem();
        boolean joins = select.jsql().getJoins() != null && !select.jsql().getJoins().isEmpty();
        String qualifier = null;
        if (from != null && from.getAlias() != null) {
            qualifier = from.getAlias().getName();
        } else if (joins && from instanceof Table table) {
            qualifier = table.getName();
        }
        String q = qualifier;
        return columns.stream().filter(Objects::nonNull).map(c -> new TableCol(q, c)).toList();
    }

    /**
     * The column, and the table before it if any, each enclosed in the given characters.
     */
    public String toString(String encStart, String encEnd) {
        String s = encStart == null ? "" : encStart;
        String e = encEnd == null ? "" : encEnd;
        return (table == null ? "" : s + table + e + ".") + s + column + e;
    }

    @Override
    public String toString() {
        return toString("", "");
    }
}
