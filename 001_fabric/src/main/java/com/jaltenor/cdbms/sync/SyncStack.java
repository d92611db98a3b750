package com.jaltenor.cdbms.sync;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The syncs in progress on one session, innermost on top; used to stop a schema from being synced again
 * while its own sync runs.
 */
public class SyncStack {
    private final Deque<SyncItem> items = new ArrayDeque<>();

    public SyncStack() {
    }

    public void push(String schema, String iid) {
        items.push(new SyncItem(schema, iid));
    }

    /**
     * Removes and returns the innermost sync, or null when none runs.
     */
    public SyncItem pop() {
        return items.poll();
    }

    /**
     * The innermost sync, or null when none runs.
     */
    public SyncItem peek() {
        return items.peek();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    /**
     * True when a sync of that schema (ignoring case) is in progress.
     */
    public boolean containsSchema(String schema) {
        return items.stream().anyMatch(i -> i.getSchema() != null && i.getSchema().equalsIgnoreCase(schema));
    }
}
