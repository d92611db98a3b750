package com.jaltenor.fabric.common.io.basic.pubsub;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.AbstractIoSession;
import com.jaltenor.fabric.common.io.IoMessagePublisher;
import com.jaltenor.fabric.common.io.IoMessageSubscriber;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Session over the process-wide broker. It keeps only the last publisher and subscriber it made,
 * and abort, commit, rollback and close act on those.
 */
public class InMemoryMessageSession extends AbstractIoSession {
    private PubSub pubProvider;
    private PubSub subProvider;
    private final Map<String, Object> props;

    public InMemoryMessageSession(Map<String, Object> props) {
        this.props = props;
    }

    public InMemoryMessageSession() {
        this(Util.map());
    }

    @Override
    public void removeTopics(Predicate<String> removalCheck) {
        InMemoryMessageBroker.getInstance().removeTopics(removalCheck);
    }

    @Override
    public boolean isTopicExist(String topic) {
        return InMemoryMessageBroker.getInstance().isTopicExist(topic);
    }

    @Override
    public boolean isGroupExist(String groupId) {
        // Group ids are checked against topic names, because this broker has no groups.
        return InMemoryMessageBroker.getInstance().isTopicExist(groupId);
    }

    @Override
    public void testConnection() {

    }

    @Override
    public void abort() throws Exception {
        if (pubProvider != null) {
            pubProvider.abort();
        }

        if (subProvider != null) {
            subProvider.abort();
        }
    }

    @Override
    public IoMessagePublisher publisher(Map<String, Object> map) {
        // An empty topic is removed from the caller's map so the session topic in props can fill
        // it next.
        if(map.containsKey(PubSubDefaults.TOPIC.getName()) && Util.isEmpty((String)map.get(PubSubDefaults.TOPIC.getName()))){
            map.remove(PubSubDefaults.TOPIC.getName());
        }
        // Caller entries win; session props only fill keys that are missing.
        props.forEach(map::putIfAbsent);
        pubProvider = new InMemoryMessagePublisher(this, map);
        return (IoMessagePublisher) pubProvider;
    }

    @Override
    public IoMessageSubscriber subscriber(Map<String, Object> map) {
        String topic = (String) map.get(PubSubDefaults.TOPIC.getName());
        if(map.containsKey(PubSubDefaults.TOPIC.getName()) && Util.isEmpty(topic)){
            map.remove(PubSubDefaults.TOPIC.getName());
        }

        props.forEach(map::putIfAbsent);
        subProvider = new InMemoryMessageSubscriber(map);
        return (IoMessageSubscriber) subProvider;
    }

    @Override
    public void beginTransaction() throws Exception {

    }

    @Override
    public void commit() throws Exception {
        if (subProvider != null) {
            subProvider.commit();
        }
    }

    @Override
    public void rollback() throws Exception {
        if (subProvider != null) {
            subProvider.rollback();
        }
    }

    @Override
    public void close() throws Exception {
        Util.safeClose(pubProvider);
        Util.safeClose(subProvider);
        super.close();
    }

    String getTopic() {
        return PubSubDefaults.TOPIC.get(props);
    }

    @Override
    public String productName() {
        return "InMemoryPubsub";
    }

}
