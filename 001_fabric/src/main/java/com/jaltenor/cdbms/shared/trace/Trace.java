package com.jaltenor.cdbms.shared.trace;

import com.jaltenor.cdbms.shared.trace.manager.TraceManager;
import com.jaltenor.cdbms.shared.trace.manager.TraceSession;

/**
 * The trace of one run of an operation on a resource: its start, messages and end go to every
 * open trace session that listens to that operation, level and resource. With no listening
 * session, tracing does nothing.
 */
public class Trace {

    /**
     * A trace that goes nowhere.
     */
    public static final Trace EMPTY = new Trace(null, null, null);

    private final Operation operation;
    private final String resource;
    private final Operation.Level level;

    Trace(Operation operation, String resource, Operation.Level level) {
        this.operation = operation;
        this.resource = resource;
        this.level = level;
    }

    /**
     * Marks the start, with optional details such as the instance id or the query.
     */
    public Trace start(Object... details) {
        emit("start", details);
        return this;
    }

    public void print(Object... message) {
        emit("print", message);
    }

    /**
     * Marks the end, with optional results or the failure.
     */
    public void done(Object... details) {
        emit("done", details);
    }

    /**
     * The same trace at the verbose level, for details only wanted on request.
     */
    public Trace verbose() {
        return operation == null ? EMPTY : new Trace(operation, resource, Operation.Level.VERBOSE);
    }

    private void emit(String event, Object[] values) {
        if (operation == null) return;
        for (TraceSession session : TraceManager.instance().sessions()) {
            if (session.accepts(operation, level, resource)) {
                session.write(operation, resource, event, values);
            }
        }
    }
}
