package com.jaltenor.cdbms.interfaces.pubsub;

import com.jaltenor.cdbms.interfaces.pubsub.pubsubSettings.PubSubConfiguration;
import com.jaltenor.cdbms.interfaces.pubsub.pubsubSettings.PubSubConfigurationFactory;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.io.IoProvider;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.pubsub.InMemoryMessageSession;

import java.util.HashMap;
import java.util.Map;

/**
 * The IO provider of pub/sub interfaces: opens sessions to the message broker that a pub/sub
 * section of the configuration (one with a TYPE) names. Other identifiers give null, so the next
 * provider is tried.
 */
public class PubSubMessageAPI implements IoProvider {

    public PubSubMessageAPI() {
    }

    @Override
    public IoSession createSession(String identifier, Map<String, Object> params) throws Exception {
        if (identifier == null || !Configurator.isSectionExists(identifier) || Configurator.query(identifier, "TYPE") == null) {
            return null;
        }
        PubSubConfiguration config = PubSubConfigurationFactory.produce(identifier);
        return switch (PubSubConfigurationFactory.type(config)) {
            case MEMORY -> new MemorySession(params);
        };
    }

    /**
     * The in-memory broker's session, with the group description in {@link PartitionStatusImpl}s.
     */
    private static class MemorySession extends InMemoryMessageSession {
        MemorySession(Map<String, Object> params) {
            super(params == null ? new HashMap<>() : params);
        }

        @Override
        protected Object partitionStatus(int partition, long currOffset, long endOffset) {
            return new PartitionStatusImpl(partition, currOffset, endOffset);
        }
    }

    /** The broker types. */
    public enum PubSubType {
        MEMORY
    }
}
