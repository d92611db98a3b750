package com.jaltenor.fabric.cdc.msgs;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes of an LU's CDC schema for one CDC type after a deploy.
 */
public class CdcSchemaUpdate {
    private final String lu;
    private final List<CdcTableUpdate> tables = new ArrayList<>();

    public CdcSchemaUpdate(String lu) {
        this.lu = lu;
    }

    public void addTable(CdcTableUpdate table) {
        tables.add(table);
    }

    public String getLu() {
        return lu;
    }

    public List<CdcTableUpdate> getTables() {
        return tables;
    }

    @Override
    public String toString() {
        return "CdcSchemaUpdate{lu=" + lu + ", tables=" + tables + "}";
    }
}
