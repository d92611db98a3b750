package com.jaltenor.cdbms.interfaces.pubsub;

import com.jaltenor.fabric.common.io.IoProvider;
import com.jaltenor.fabric.common.io.IoSession;

import java.util.Map;

/**
 * The IO provider of pub/sub interfaces: opens sessions to the configured message broker.
 */
public class PubSubMessageAPI implements IoProvider {

    @Override
    public IoSession createSession(String identifier, Map<String, Object> params) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    /** The broker types. */
    public enum PubSubType {
        MEMORY
    }
}
