/*
 * Builds a CDC schema table by appending columns. getColumns returns the live list, so columns
 * keep the order of the addColumn calls and later additions show through it.
 */
package com.jaltenor.fabric.cdc.msgs;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a CDC schema message, with its CDC columns.
 */
public class CdcTable {
    private final String name;
    private final List<CdcColumn> columns = new ArrayList<>();

    public CdcTable(String name) {
        this.name = name;
    }

    public void addColumn(CdcColumn column) {
        columns.add(column);
    }

    public String getName() {
        return name;
    }

    public List<CdcColumn> getColumns() {
        return columns;
    }

    @Override
    public String toString() {
        return "CdcTable{name=" + name + ", columns=" + columns + "}";
    }
}
