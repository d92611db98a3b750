package com.jaltenor.cdbms.shared.session;

import com.jaltenor.fabric.session.Session;

import java.util.Map;

/**
 * The hook through which runtime code reports audit events of a session; the server installs
 * the auditor at start.
 */
public final class AuditProxy {

    /**
     * Records one audit event of a session.
     */
    @FunctionalInterface
    public interface Auditor {
        void audit(String event, Map<String, String> args, Session session);
    }

    private static volatile Auditor auditor;

    private AuditProxy() {
    }

    public static void init(Auditor auditor) {
        AuditProxy.auditor = auditor;
    }
}
