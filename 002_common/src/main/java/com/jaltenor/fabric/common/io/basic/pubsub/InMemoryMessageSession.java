package com.jaltenor.fabric.common.io.basic.pubsub;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.AbstractIoSession;
import com.jaltenor.fabric.common.io.IoMessagePublisher;
import com.jaltenor.fabric.common.io.IoMessageSubscriber;
import com.jaltenor.fabric.common.io.basic.GroupTopicDescription;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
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
        // Group ids are checked against the groups the broker tracks.
        return InMemoryMessageBroker.getInstance().listGroups().contains(groupId);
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
        // A subscriber with a group id makes the group known to the admin calls.
        String groupId = PubSubDefaults.GROUP_ID.get(map);
        if (!Util.isEmpty(groupId)) {
            InMemoryMessageBroker.getInstance().joinGroup(groupId, PubSubDefaults.TOPIC.get(map));
        }
        return (IoMessageSubscriber) subProvider;
    }

    /**
     * Creates the TOPIC of the options with PARTITIONS partitions (1 when not positive); the
     * replication and retention options have no meaning in memory.
     */
    @Override
    public void createTopic(Map<String, Object> options) {
        InMemoryMessageBroker.getInstance().createTopic(requiredTopic(options), partitions(options));
    }

    /**
     * Raises the partition count of the TOPIC of the options to PARTITIONS.
     */
    @Override
    public void alterTopic(Map<String, Object> options) {
        InMemoryMessageBroker.getInstance().alterTopic(requiredTopic(options), partitions(options));
    }

    @Override
    public Collection<String> listTopics() {
        return InMemoryMessageBroker.getInstance().listTopics();
    }

    @Override
    public Collection<String> listGroups() {
        return InMemoryMessageBroker.getInstance().listGroups();
    }

    @Override
    public TopicDescription describeTopic(String topic) {
        int partitions = InMemoryMessageBroker.getInstance().partitions(topic);
        return () -> partitions;
    }

    /**
     * Per topic of the group, the {@link #partitionStatus} of partition 0, where the topic's one
     * queue is; throws for an unknown group.
     */
    @Override
    public Map<String, GroupTopicDescription> describeGroup(String groupId) {
        Map<String, long[]> offsets = InMemoryMessageBroker.getInstance().describeGroup(groupId);
        if (offsets == null) {
            throw new IllegalArgumentException("Group '" + groupId + "' does not exist");
        }
        Map<String, GroupTopicDescription> result = new HashMap<>();
        offsets.forEach((topic, o) -> result.put(topic, new GroupTopicDescription(List.of(partitionStatus(0, o[0], o[1])))));
        return result;
    }

    private static String requiredTopic(Map<String, Object> options) {
        String topic = PubSubDefaults.TOPIC.get(options);
        if (Util.isEmpty(topic)) {
            throw new IllegalArgumentException("No topic was given");
        }
        return topic;
    }

    private static int partitions(Map<String, Object> options) {
        Object p = PubSubDefaults.PARTITIONS.get(options);
        return p instanceof Number n ? n.intValue() : Integer.parseInt(p.toString().trim());
    }

    /**
     * The status of one partition as a consumer group sees it: the offset after its last committed
     * record and the offset the next record of the partition gets; here the three numbers, the
     * server's session gives its own status type.
     */
    protected Object partitionStatus(int partition, long currOffset, long endOffset) {
        return new long[]{partition, currOffset, endOffset};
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
