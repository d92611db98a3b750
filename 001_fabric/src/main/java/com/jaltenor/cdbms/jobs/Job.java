package com.jaltenor.cdbms.jobs;

import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.Session;

import java.util.Map;

/**
 * Base of the jobs the scheduler runs. An instance is created per run through its JobContainer;
 * process runs it with the job's arguments and quit asks it to stop.
 */
public abstract class Job {
    protected final String name;

    protected Job(String name) {
        this.name = name;
    }

    /**
     * Runs the job; the result is the job's output.
     */
    protected abstract Object process(Map<String, String> args) throws Exception;

    /**
     * Asks a running job to stop. A job with nothing to interrupt keeps this no-op.
     */
    public void quit() {
    }

    /**
     * Opens an internal session, acting for the user (null for none), loaded with the serialized
     * session scope the job was started with (null or empty for none) and, as the boot's internal
     * sessions, with every permission (ADDITIONAL_PERMISSIONS=ALL) unless the scope impersonates a
     * user.
     */
    protected Session createSession(String serializedScope, String user) {
        Session session = FabricSessionService.connectInternal(user);
        try {
            session.updateSession(serializedScope, true);
        } catch (RuntimeException e) {
            Util.safeClose(session);
            throw e;
        }
        return session;
    }
}
