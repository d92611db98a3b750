package com.jaltenor.cdbms.shared.scope;

/**
 * Named values that live as long as a session, e.g. its options and the globals set on it.
 */
public interface SessionScope {

    /**
     * The value as text, or null when unset.
     */
    String string(String key);
}
