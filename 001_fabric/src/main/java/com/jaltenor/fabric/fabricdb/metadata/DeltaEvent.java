package com.jaltenor.fabric.fabricdb.metadata;

/**
 * One change between a deployed schema and a new one: what happened to which table.
 */
public class DeltaEvent {
    public final DeltaEventAction action;
    public final Table object;

    public DeltaEvent(DeltaEventAction action, Table object) {
        this.action = action;
        this.object = object;
    }

    @Override
    public String toString() {
        return action + " " + object.name();
    }

    /**
     * What happened to the object.
     */
    public enum DeltaEventAction {
        added, removed, changed
    }
}
