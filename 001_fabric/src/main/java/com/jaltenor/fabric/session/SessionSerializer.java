package com.jaltenor.fabric.session;

import com.jaltenor.cdbms.session.SessionProperties;

/**
 * Writes a session's scope, attachments and user to a string and restores them from it.
 */
abstract class SessionSerializer {

    public abstract String serialize(Session.SerializeProperties... props);

    public abstract void deserialize(String data);

    public abstract void deserialize(SessionProperties properties);

    /**
     * Writes the asked parts of the session: "scope" (the scope entries), "attached" (LU to
     * instance id) and the user.
     */
    protected String serializeSession(Session session, Session.SerializeProperties... props) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Reads serialized session data; an empty string gives empty properties.
     */
    protected SessionProperties deserializeSession(String data) {
        throw new UnsupportedOperationException("gap");
    }
}
