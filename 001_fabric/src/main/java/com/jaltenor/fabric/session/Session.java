package com.jaltenor.fabric.session;

import com.jaltenor.cdbms.shared.scope.FabricSessionScope;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * A Fabric session: the JDBC connection a caller works on, with its user, scope, attached
 * instances and micro-database connection. A thread can have current sessions; they form a stack
 * whose bottom is the root session.
 */
public interface Session extends Connection, AutoCloseable {

    /**
     * What {@link #serialize} writes.
     */
    enum SerializeProperties {
        SCOPE, ATTACHED, USER
    }

    String executionId();

    String getSessionId();

    AuthenticatedUser getUser();

    boolean isInternal();

    FabricSessionScope scope();

    FabricDBConnection connection();

    String environment();

    void set(String key, Object value) throws SQLException;

    String serialize(SerializeProperties... props);

    void updateSession(String data, boolean elevatePermissions);

    /**
     * The name of the session's user.
     */
    default String authName() {
        return getUser().name();
    }

    /**
     * The session most recently made current on this thread.
     */
    static Optional<Session> current() {
        return Optional.ofNullable(Current.STACK.get().peekFirst());
    }

    /**
     * The outermost current session of this thread.
     */
    static Optional<Session> root() {
        return Optional.ofNullable(Current.STACK.get().peekLast());
    }

    /**
     * Makes the session current on this thread unless it already is.
     *
     * @return true if this call made it current; the caller then calls {@link #cleanCurrent()}
     */
    static boolean setCurrent(Session session) {
        Deque<Session> stack = Current.STACK.get();
        if (stack.peekFirst() == session) {
            return false;
        }
        stack.push(session);
        return true;
    }

    /**
     * Removes the session most recently made current on this thread.
     */
    static void cleanCurrent() {
        Deque<Session> stack = Current.STACK.get();
        stack.pollFirst();
        if (stack.isEmpty()) {
            Current.STACK.remove();
        }
    }

    /**
     * Wraps the task so that it runs with this thread's current session current on the thread that
     * runs it.
     */
    static Runnable sessionRunnable(Runnable task) {
        Session session = current().orElse(null);
        if (session == null) {
            return task;
        }
        return () -> {
            boolean added = setCurrent(session);
            try {
                task.run();
            } finally {
                if (added) {
                    cleanCurrent();
                }
            }
        };
    }

    /**
     * Holder of the per-thread stack of current sessions.
     */
    final class Current {
        private static final ThreadLocal<Deque<Session>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

        private Current() {
        }
    }
}
