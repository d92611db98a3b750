package com.jaltenor.cdbms.shared.trace.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The trace sessions of this node, by uid: started with the TRACE command, stopped by it or when
 * the client session they belong to closes.
 */
public class TraceManager {

    private static final TraceManager INSTANCE = new TraceManager();

    private final Map<String, TraceSession> sessions = new ConcurrentHashMap<>();

    private TraceManager() {
    }

    public static TraceManager instance() {
        return INSTANCE;
    }

    public List<TraceSession> sessions() {
        return new ArrayList<>(sessions.values());
    }

    /**
     * The session with the uid, or null.
     */
    public TraceSession session(String uid) {
        return sessions.get(uid);
    }

    /**
     * Starts a trace session named uid; params are "key=value" pairs separated by ';' that select
     * operations, resources, level, limits and scope.
     */
    public TraceSession createSession(String uid, String params) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Stops and forgets a session; an unknown uid does nothing.
     */
    public void removeSession(String uid) {
        TraceSession s = sessions.remove(uid);
        if (s != null) s.close();
    }

    /**
     * Stops the sessions that belong to a client session.
     */
    public void removeScopeSessions(String scopeId) {
        if (scopeId == null) return;
        sessions.values().removeIf(s -> {
            if (!scopeId.equals(s.getScopeId())) return false;
            s.close();
            return true;
        });
    }

    /**
     * Deletes the output file of a stopped session and returns that session.
     */
    public TraceSession deleteFile(String uid) {
        throw new UnsupportedOperationException("gap");
    }
}
