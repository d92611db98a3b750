package com.jaltenor.fabric.session;

import com.jaltenor.cdbms.session.SessionProperties;
import com.jaltenor.fabric.common.Json;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a session's scope, attachments and user to a string and restores them from it. The
 * string is a JSON object with the members "scope" and "attached" (maps) and "user" (the user's
 * fields).
 */
abstract class SessionSerializer {
    static final String KEY_USER = "user";

    public abstract String serialize(Session.SerializeProperties... props);

    public abstract void deserialize(String data);

    public abstract void deserialize(SessionProperties properties);

    /**
     * Writes the asked parts of the session: "scope" (the scope entries), "attached" (LU to
     * instance id) and the user.
     */
    protected String serializeSession(Session session, Session.SerializeProperties... props) {
        List<Session.SerializeProperties> asked = Arrays.asList(props);
        Map<String, Object> data = new LinkedHashMap<>();
        if (asked.contains(Session.SerializeProperties.SCOPE)) {
            data.put(FabricSessionSerializer.KEY_SCOPE, session.scope().current());
        }
        if (asked.contains(Session.SerializeProperties.ATTACHED) && session instanceof FabricSession fs) {
            data.put(FabricSessionSerializer.KEY_ATTACHED, fs.attached());
        }
        if (asked.contains(Session.SerializeProperties.USER)) {
            data.put(KEY_USER, session.getUser());
        }
        return Json.get().toJson(data);
    }

    /**
     * Reads serialized session data; an empty string gives empty properties.
     */
    protected SessionProperties deserializeSession(String data) {
        Map<String, Map<String, ?>> props = new LinkedHashMap<>();
        if (data == null || data.isBlank()) {
            return new SessionProperties(props, null);
        }
        Map<String, Object> parsed = Json.get().fromJson(data, Map.class);
        String userJson = null;
        for (Map.Entry<String, Object> e : parsed.entrySet()) {
            if (e.getKey().equals(KEY_USER)) {
                userJson = e.getValue() == null ? null : Json.get().toJson(e.getValue());
            } else if (e.getValue() instanceof Map<?, ?> m) {
                props.put(e.getKey(), (Map<String, ?>) m);
            }
        }
        return new SessionProperties(props, userJson);
    }
}
