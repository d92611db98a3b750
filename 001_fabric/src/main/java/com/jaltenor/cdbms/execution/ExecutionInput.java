package com.jaltenor.cdbms.execution;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.session.Session;

/**
 * The input every {@link Execution} gets: the session it runs in and the LU type it runs for.
 */
public class ExecutionInput {

    private final Session session;
    private final LUType luType;

    public ExecutionInput(Session session, LUType luType) {
        this.session = session;
        this.luType = luType;
    }

    public Session session() {
        return session;
    }

    public LUType luType() {
        return luType;
    }
}
