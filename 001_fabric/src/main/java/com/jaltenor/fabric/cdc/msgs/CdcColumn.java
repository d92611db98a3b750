package com.jaltenor.fabric.cdc.msgs;

import java.util.Set;

/**
 * A column of a CDC schema message: its name, type and the CDC mappings it is indexed under.
 */
public class CdcColumn {
    private final String name;
    private final String type;
    private final Set<String> mappings;
    private final boolean primaryKey;

    public CdcColumn(String name, String type, Set<String> mappings, boolean primaryKey) {
        this.name = name;
        this.type = type;
        this.mappings = mappings;
        this.primaryKey = primaryKey;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Set<String> getMappings() {
        return mappings;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    @Override
    public String toString() {
        return "CdcColumn{name=" + name + ", type=" + type + ", mappings=" + mappings + ", primaryKey=" + primaryKey + "}";
    }
}
