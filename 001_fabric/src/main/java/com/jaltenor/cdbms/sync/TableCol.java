package com.jaltenor.cdbms.sync;

import com.jaltenor.fabric.parser.statement.select.PlainSelect;

import java.util.List;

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
     * The columns qualified by the table or alias of the select they belong to.
     */
    public static List<TableCol> mapWhereCols(List<String> columns, PlainSelect select) {
        throw new UnsupportedOperationException("gap");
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
