package com.jaltenor.fabric.cdc.msgs;

import java.util.ArrayList;
import java.util.List;

/**
 * The CDC schema of an LU: the tables and columns published for one CDC type.
 */
public class CdcSchema {
    private final String lu;
    private final List<CdcTable> tables = new ArrayList<>();

    public CdcSchema(String lu) {
        this.lu = lu;
    }

    public void addTable(CdcTable table) {
        tables.add(table);
    }

    public String getLu() {
        return lu;
    }

    public List<CdcTable> getTables() {
        return tables;
    }

    @Override
    public String toString() {
        return "CdcSchema{lu=" + lu + ", tables=" + tables + "}";
    }
}
