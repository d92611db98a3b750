package com.jaltenor.fabric.cdc.msgs;

import java.util.Set;

/**
 * A CDC message that removes the data of the given tables of an instance.
 */
public class CdcDeleteTables {
    private final Set<String> tables;

    public CdcDeleteTables(Set<String> tables) {
        this.tables = tables;
    }

    public Set<String> getTables() {
        return tables;
    }

    @Override
    public String toString() {
        return "CdcDeleteTables{tables=" + tables + "}";
    }
}
