package com.jaltenor.cdbms.shared.trace.manager;

import com.jaltenor.cdbms.shared.trace.Operation;

/**
 * A named trace session: which operations, categories and resources it listens to, up to which
 * level, whether it belongs to one client session only, and what it has written so far.
 */
public class TraceSession {

    private final String uid;
    private final long start = System.currentTimeMillis();
    private final Operation[] operations;
    private final String[] resources;
    private final Operation.Category[] categories;
    private final Operation.Level level;
    private final int maxCols;
    private final int maxColLen;
    private final boolean async;
    private final String scopeId;
    private volatile boolean closed;
    private volatile long messagesWritten;
    private volatile long bytesWritten;

    public TraceSession(String uid, Operation[] operations, String[] resources, Operation.Category[] categories,
                        Operation.Level level, int maxCols, int maxColLen, boolean async, String scopeId) {
        this.uid = uid;
        this.operations = operations;
        this.resources = resources;
        this.categories = categories;
        this.level = level;
        this.maxCols = maxCols;
        this.maxColLen = maxColLen;
        this.async = async;
        this.scopeId = scopeId;
    }

    public String getUid() {
        return uid;
    }

    public long getStart() {
        return start;
    }

    public Operation[] getOperations() {
        return operations;
    }

    public String[] getResources() {
        return resources;
    }

    public Operation.Category[] getCategories() {
        return categories;
    }

    public Operation.Level getLevel() {
        return level;
    }

    public int getMaxCols() {
        return maxCols;
    }

    public int getMaxColLen() {
        return maxColLen;
    }

    public boolean isAsync() {
        return async;
    }

    /**
     * The id of the client session this trace belongs to, or empty for a global trace.
     */
    public String getScopeId() {
        return scopeId;
    }

    public boolean isClosed() {
        return closed;
    }

    public long getMessagesWritten() {
        return messagesWritten;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    /**
     * Stops the session; it writes nothing more.
     */
    public void close() {
        closed = true;
    }

    /**
     * True when the session is open and listens to the operation on the resource at that level.
     */
    public boolean accepts(Operation operation, Operation.Level level, String resource) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Writes one trace event, cutting values to the session's column limits.
     */
    public void write(Operation operation, String resource, String event, Object[] values) {
        throw new UnsupportedOperationException("gap");
    }
}
