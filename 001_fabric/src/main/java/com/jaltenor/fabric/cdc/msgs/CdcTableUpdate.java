/*
 * Builds one table change of a CDC schema update. The name and update type are fixed at
 * construction, and changed columns are appended through addColumn to the list that getColumns
 * returns directly, so their order follows the calls.
 */
package com.jaltenor.fabric.cdc.msgs;

import java.util.ArrayList;
import java.util.List;

/**
 * A changed table in a CDC schema update, with its changed columns.
 */
public class CdcTableUpdate {
    private final String name;
    private final CdcUpdateType updateType;
    private final List<CdcColumnUpdate> columns = new ArrayList<>();

    public CdcTableUpdate(String name, CdcUpdateType updateType) {
        this.name = name;
        this.updateType = updateType;
    }

    public void addColumn(CdcColumnUpdate column) {
        columns.add(column);
    }

    public String getName() {
        return name;
    }

    public CdcUpdateType getUpdateType() {
        return updateType;
    }

    public List<CdcColumnUpdate> getColumns() {
        return columns;
    }

    @Override
    public String toString() {
        return "CdcTableUpdate{name=" + name + ", updateType=" + updateType + ", columns=" + columns + "}";
    }
}
