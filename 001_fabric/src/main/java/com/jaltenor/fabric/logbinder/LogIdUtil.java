package com.jaltenor.fabric.logbinder;

import java.util.UUID;

/**
 * The log id bound to the current thread, which ties together the log lines of one session.
 */
public class LogIdUtil {
    private static final ThreadLocal<String> LOG_ID = new ThreadLocal<>();

    private LogIdUtil() {
    }

    /**
     * Binds the log id to the current thread.
     */
    public static void setLogId(String logId) {
        LOG_ID.set(logId);
    }

    /**
     * The current thread's log id; a new random one is bound and returned when there is none.
     */
    public static String getOrCreateLogId() {
        String id = LOG_ID.get();
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            LOG_ID.set(id);
        }
        return id;
    }
}
