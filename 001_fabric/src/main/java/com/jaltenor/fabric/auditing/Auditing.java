package com.jaltenor.fabric.auditing;

import java.util.Map;

/**
 * Records audit events: who did what, from where, over which protocol, and with what result.
 */
public interface Auditing {

    void audit(String action, String username, String address, String protocol, String sessionId, String result,
               String query, Map<String, String> params);

    /**
     * An auditor that records nothing, used when auditing is off.
     */
    static Auditing nop() {
        return (action, username, address, protocol, sessionId, result, query, params) -> {
        };
    }
}
