/*
 * Restores a FabricSession from serialized session properties and writes it out through the
 * inherited serializeSession helper. Deserialising applies scope entries first, then attached
 * values, and impersonates the stored user last, only when user JSON is present.
 */
package com.jaltenor.fabric.session;

import com.jaltenor.cdbms.session.SessionProperties;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;

import java.util.Map;

final class FabricSessionSerializer extends SessionSerializer {

    private final FabricSession session;
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_ATTACHED = "attached";

    FabricSessionSerializer(FabricSession session) {
        this.session = session;
    }

    @Override
    public String serialize(Session.SerializeProperties... prop) {
        return serializeSession(session, prop);
    }

    @Override
    public void deserialize(String data) {
        SessionProperties properties = deserializeSession(data);
        deserialize(properties);
        if (!Util.isEmpty(properties.getUserJson()))
            session.impersonate(properties.getUserJson());
    }

    @Override
    public void deserialize(SessionProperties properties) {
        Map<String, Map<String, ?>> snapshot = properties.getProps();
        if (snapshot.containsKey(KEY_SCOPE))
            snapshot.get(KEY_SCOPE).forEach((k, v) -> {
                // ADDITIONAL_PERMISSIONS is put straight into the scope map with its untyped
                // value, while every other scope key goes through session.set. Attached values are
                // converted to strings before attach.
                if (k.equals(Options.ADDITIONAL_PERMISSIONS.name()))
                    session.scope().put(Options.ADDITIONAL_PERMISSIONS.name(), v);
                else
                    Util.rte(() -> this.session.set(k, v));
            });
        if (snapshot.containsKey(KEY_ATTACHED))
            snapshot.get(KEY_ATTACHED).forEach((key, value) -> {
                session.attach(key, ParamConvertor.toString(value));
            });
    }

}
