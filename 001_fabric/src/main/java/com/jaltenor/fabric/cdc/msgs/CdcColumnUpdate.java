/*
 * Holds one column change of a CDC schema update: its name, type and mappings, how it changed, and
 * the prior CdcColumn, which may be null. Every field is final and set once by the constructor.
 */
package com.jaltenor.fabric.cdc.msgs;

import java.util.Set;

/**
 * A changed column in a CDC schema update, with the column's previous definition when it had one.
 */
public class CdcColumnUpdate {
    private final String name;
    private final String type;
    /**
     * The set is stored as passed, not copied, so a caller that later changes it changes this
     * update too.
     */
    private final Set<String> mappings;
    private final CdcUpdateType updateType;
    private final CdcColumn previous;

    public CdcColumnUpdate(String name, String type, Set<String> mappings, CdcUpdateType updateType, CdcColumn previous) {
        this.name = name;
        this.type = type;
        this.mappings = mappings;
        this.updateType = updateType;
        this.previous = previous;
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

    public CdcUpdateType getUpdateType() {
        return updateType;
    }

    public CdcColumn getPrevious() {
        return previous;
    }

    @Override
    public String toString() {
        return "CdcColumnUpdate{name=" + name + ", type=" + type + ", mappings=" + mappings + ", updateType=" + updateType
                + ", previous=" + previous + "}";
    }
}
