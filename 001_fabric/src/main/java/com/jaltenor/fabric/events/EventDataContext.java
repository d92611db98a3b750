/*
 * Immutable carrier of an LU type name, an instance id and an optional exception. Events passes it
 * as the single argument to each event function.
 */
package com.jaltenor.fabric.events;

public class EventDataContext {
    private final String luTypeName;
    private final String iid;
    private final Exception exc;

    public EventDataContext(String luTypeName, String iid, Exception exc) {
        this.luTypeName = luTypeName;
        this.iid = iid;
        this.exc = exc;
    }

    /**
     * Leaves the exception null.
     */
    public EventDataContext(String luTypeName, String iid) {
        this(luTypeName, iid, null);
    }

    public String getLuTypeName() {
        return this.luTypeName;
    }

    public String getInstanceId() {
        return this.iid;
    }

    public Exception getLastException() {
        return this.exc;
    }
}
