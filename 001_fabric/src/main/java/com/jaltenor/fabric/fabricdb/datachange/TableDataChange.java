package com.jaltenor.fabric.fabricdb.datachange;

import java.util.List;

/**
 * One row change in a micro-DB table, as handed to table triggers: the kind, the table, the column names and
 * the old and new values in column order (old is null for an insert, new is null for a delete).
 */
public class TableDataChange {
    private final DataChangeType type;
    private final String table;
    private final List<String> columns;
    private final List<Object> oldValues;
    private final List<Object> newValues;

    public TableDataChange(DataChangeType type, String table, List<String> columns, List<Object> oldValues, List<Object> newValues) {
        this.type = type;
        this.table = table;
        this.columns = columns;
        this.oldValues = oldValues;
        this.newValues = newValues;
    }

    public DataChangeType type() {
        return type;
    }

    public String table() {
        return table;
    }

    public List<String> columns() {
        return columns;
    }

    public List<Object> oldValues() {
        return oldValues;
    }

    public List<Object> newValues() {
        return newValues;
    }

    @Override
    public String toString() {
        return type + " " + table + " " + columns + " old=" + oldValues + " new=" + newValues;
    }
}
