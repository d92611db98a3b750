/*
 * Messaging contract. A broker creates publishers and subscribers from argument maps, and the
 * no-argument overloads pass an empty map. It also reports whether a topic or consumer group
 * exists and whether the connection works. The topic and group administration methods default to
 * UnsupportedOperationException and removeTopics defaults to doing nothing, so a broker implements
 * only what it supports.
 */
package com.jaltenor.fabric.common.io;

import com.jaltenor.fabric.common.io.basic.GroupTopicDescription;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

public interface IoMessageBroker extends AutoCloseable {

    IoMessagePublisher publisher(Map<String, Object> args) throws Exception;

    default IoMessagePublisher publisher() throws Exception {
        return publisher(Collections.emptyMap());
    }

    IoMessageSubscriber subscriber(Map<String, Object> args) throws Exception;

    default IoMessageSubscriber subscriber() throws Exception {
        return subscriber(Collections.emptyMap());
    }

    /**
     * The default ignores the predicate and removes nothing.
     */
    default void removeTopics(Predicate<String> removalCheck) {
        // noop
    }

    boolean isTopicExist(String topic);

    /**
     * Topic and group administration, for brokers that offer it; the others refuse it.
     */
    default void createTopic(Map<String, Object> options) {
        throw new UnsupportedOperationException("Topic administration is not supported by this broker");
    }

    default void alterTopic(Map<String, Object> options) {
        throw new UnsupportedOperationException("Topic administration is not supported by this broker");
    }

    default Collection<String> listTopics() {
        throw new UnsupportedOperationException("Topic administration is not supported by this broker");
    }

    default Collection<String> listGroups() {
        throw new UnsupportedOperationException("Topic administration is not supported by this broker");
    }

    default TopicDescription describeTopic(String topic) {
        throw new UnsupportedOperationException("Topic administration is not supported by this broker");
    }

    /**
     * The consumer group's view of each topic it reads, by topic name.
     */
    default Map<String, GroupTopicDescription> describeGroup(String groupId) {
        throw new UnsupportedOperationException("Topic administration is not supported by this broker");
    }

    /**
     * Topic facts returned by describeTopic; only the partition count is exposed.
     */
    interface TopicDescription {
        int getPartitionCount();
    }

    boolean isGroupExist(String groupId);

    void testConnection();
}
