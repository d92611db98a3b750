package com.jaltenor.fabric.common.io;

import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

public interface IoMessageBroker extends AutoCloseable {

    IoMessagePublisher publisher(Map<String, Object> args) throws Exception;

    /**
     * The no-argument overloads pass an empty, immutable argument map.
     */
    default IoMessagePublisher publisher() throws Exception {
        return publisher(Collections.emptyMap());
    }

    IoMessageSubscriber subscriber(Map<String, Object> args) throws Exception;

    default IoMessageSubscriber subscriber() throws Exception {
        return subscriber(Collections.emptyMap());
    }

    /**
     * Brokers without topic management silently ignore removal.
     */
    default void removeTopics(Predicate<String> removalCheck) {
        // noop
    }

    boolean isTopicExist(String topic);

    boolean isGroupExist(String groupId);

    void testConnection();
}
