/*
 * Process-wide in-memory broker: one shared instance keeps named topics, each an unbounded
 * blocking queue with a size limit and an offset counter that stamps each record as it is added.
 * Publishers go through publishMessage, which creates a missing topic on the fly. A subscriber
 * registers with subscribe, then each poll takes at most one record and parks it on the topic's
 * commit stack until commit records its offset or rollback republishes it. Group membership and
 * committed offsets feed describeGroup, and clear wipes all state.
 */
package com.jaltenor.fabric.common.io.basic.pubsub;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoMessageSubscriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

class InMemoryMessageBroker {
    /**
     * A record whose value equals this marker makes the poll that takes it throw instead of
     * returning it; the subscriber's abort publishes it.
     */
    static final String ABORT = "k2-in-memory-abort";

    private static final Log log = Log.a(InMemoryMessageBroker.class);
    private static final InMemoryMessageBroker instance = new InMemoryMessageBroker();

    public static InMemoryMessageBroker getInstance() {
        return InMemoryMessageBroker.instance;
    }

    private Map<String, InMemoryTopic> topics;
    /**
     * Topic name to the key of its one subscriber; while a key is present, add stops evicting the
     * oldest record.
     */
    private Map<String, String> topicToConsumer;
    /**
     * Per topic, the records polled since the last commit or rollback, in poll order.
     */
    private final Map<String, ConcurrentLinkedDeque<IoMessageSubscriber.Record>> commitStack;
    /**
     * Consumer groups by id, each with the topics it subscribed to.
     */
    private final Map<String, Set<String>> groups = new ConcurrentHashMap<>();
    /**
     * Per topic, the offset after the last record its subscriber committed.
     */
    private final Map<String, Long> committed = new ConcurrentHashMap<>();

    private InMemoryMessageBroker() {
        this.topics = new ConcurrentHashMap<>();
        this.topicToConsumer = new ConcurrentHashMap<>();
        this.commitStack = new ConcurrentHashMap<>();
    }

    /**
     * Creates a topic of that many partitions (at least 1); throws if it exists. All partitions of
     * a topic share its one queue.
     */
    void createTopic(String topic, int partitions) {
        // With a null props map the queue limit is the IN_MEMORY_QUEUE_MAX_SIZE default of 2000.
        InMemoryTopic t = new InMemoryTopic(topic, new LinkedBlockingQueue<>(), (Integer) PubSubDefaults.IN_MEMORY_QUEUE_MAX_SIZE.get(null));
        t.partitions = Math.max(1, partitions);
        // putIfAbsent checks and inserts in one step, so of two concurrent creates only one
        // succeeds.
        if (topics.putIfAbsent(topic, t) != null) {
            throw new IllegalStateException("Topic '" + topic + "' already exists");
        }
    }

    /**
     * Raises the partition count of an existing topic; as in Kafka, it can only grow.
     */
    void alterTopic(String topic, int partitions) {
        InMemoryTopic t = topic(topic);
        // Equal counts are rejected too: going from 3 to 3 throws, while 3 to 4 succeeds.
        if (partitions <= t.partitions) {
            throw new IllegalArgumentException("Topic '" + topic + "' has " + t.partitions + " partitions; the new count must be larger, not " + partitions);
        }
        t.partitions = partitions;
    }

    Collection<String> listTopics() {
        return new ArrayList<>(topics.keySet());
    }

    Collection<String> listGroups() {
        return new ArrayList<>(groups.keySet());
    }

    int partitions(String topic) {
        return topic(topic).partitions;
    }

    /**
     * Records that the group reads the topic.
     */
    void joinGroup(String groupId, String topic) {
        groups.computeIfAbsent(groupId, g -> ConcurrentHashMap.newKeySet()).add(topic);
    }

    /**
     * The topics the group reads, each with {committed offset, end offset} (the end is the offset
     * the next record gets); null for an unknown group.
     */
    Map<String, long[]> describeGroup(String groupId) {
        Set<String> groupTopics = groups.get(groupId);
        if (groupTopics == null) {
            return null;
        }
        Map<String, long[]> result = new HashMap<>();
        groupTopics.forEach(t -> {
            InMemoryTopic topic = topics.get(t);
            // The end is endOffset()+1 because the counter holds the last offset assigned, so
            // after 5 records (offsets 0..4) the end is 5. A removed topic reports an end of 0,
            // and a topic with nothing committed reports committed 0.
            result.put(t, new long[]{committed.getOrDefault(t, 0L), topic == null ? 0 : topic.endOffset() + 1});
        });
        return result;
    }

    private InMemoryTopic topic(String topic) {
        InMemoryTopic t = topics.get(topic);
        if (t == null) {
            throw new IllegalArgumentException("Topic '" + topic + "' does not exist");
        }
        return t;
    }

    boolean isTopicExist(String topic) {
        return topics.containsKey(topic);
    }

    public InMemoryTopic createTopic(String topic, Map<String, Object> props) {
        // Unlike the other createTopic, an existing topic is returned as it is, keeping its queue,
        // limit and partitions.
        return topics.computeIfAbsent(topic, t -> new InMemoryTopic(t, new LinkedBlockingQueue<>(), (Integer) PubSubDefaults.IN_MEMORY_QUEUE_MAX_SIZE.get(props)));
    }

    public void removeTopics(Predicate<String> isToRemove) {
        // Only topic entries are removed; subscriptions, pending records and committed offsets
        // under the same name stay.
        for (String topic : topics.keySet()) {
            if (isToRemove.test(topic)) {
                topics.remove(topic);
            }
        }
    }

    String subscribe(String topic) {
        String key = UUID.randomUUID().toString();
        // A topic has at most one subscriber; the random key lets unsubscribe drop only the
        // registration it made.
        if (topicToConsumer.putIfAbsent(topic, key) != null) {
            throw new IllegalStateException("topic is already subscribed");
        }
        return key;
    }

    void unsubscribe(String topic, String key) {
        topicToConsumer.remove(topic, key);
    }

    void publishMessage(String topic, IoMessageSubscriber.Record message, Map<String, Object> props) {
        log.debug("message {} came to topic {}", message.toString(), topic);
        // compute runs create-if-missing and enqueue atomically for this key, so concurrent first
        // publishes end up in a single topic.
        topics.compute(topic, (t, inMemoryTopic) -> {
            if (inMemoryTopic != null) {
                Util.rte(() -> {
                    add(inMemoryTopic, message);
                });
                return inMemoryTopic;
            }

            // A topic created here takes its queue limit from the publisher's props.
            InMemoryTopic newTopic = new InMemoryTopic(topic, new LinkedBlockingQueue<>(), (Integer) PubSubDefaults.IN_MEMORY_QUEUE_MAX_SIZE.get(props));
            Util.rte(() -> {
                add(newTopic, message);
            });
            return newTopic;
        });

    }

    void add(InMemoryTopic inMemoryTopic, IoMessageSubscriber.Record message) throws InterruptedException {
        String name = inMemoryTopic.getName();
        BlockingQueue<IoMessageSubscriber.Record> queue = inMemoryTopic.getQueue();
        int limitSize = inMemoryTopic.getLimitSize();

        // without a subscriber the oldest message is dropped once the limit is reached
        if (queue.size() >= limitSize && !topicToConsumer.containsKey(name)) {
            // Only one record is evicted per add, so a queue that grew past the limit while
            // subscribed stays at that size.
            queue.poll();
        }

        // Broker metadata overwrites what the record carried: key and partition become null, and
        // the offset comes from the topic counter, starting at 0.
        message.put(PubSubRecord.KEY, null);
        message.put(PubSubRecord.TOPIC, inMemoryTopic.name);
        message.put(PubSubRecord.PARTITION, null);
        message.put(PubSubRecord.OFFSET, inMemoryTopic.incrementAndGetOffset());

        // The queue has no set capacity, so limitSize is enforced only by the eviction above.
        queue.put(message);
    }

    IoMessageSubscriber.RecordBatch poll(Map<String, Object> args) throws InterruptedException {
        // The topic and POLL_TIMEOUT (default 1000 ms, -1 to wait indefinitely) come from the
        // subscriber's props.
        String topic = PubSubDefaults.TOPIC.get(args);
        InMemoryTopic inMemoryTopic = topics.get(topic);
        BlockingQueue<IoMessageSubscriber.Record> messages = inMemoryTopic.getQueue();
        InMemoryPayloadBatch batch = new InMemoryPayloadBatch();

        BlockingQueueBinder.take(messages, batch, (Long) PubSubDefaults.POLL_TIMEOUT.get(args));

        // Polling again before a commit or rollback adds to the same pending deque.
        commitStack.computeIfAbsent(topic, q -> new ConcurrentLinkedDeque<>())
                .addAll(batch);

        // An empty poll returns null rather than an empty batch.
        return batch.isEmpty() ? null : batch;
    }

    /**
     * The marker has already left the queue when this throws, so a later poll does not see it
     * again.
     */
    private static void assertAborted(Object element) {
        if (element instanceof IoMessageSubscriber.Record) {
            var rec = (IoMessageSubscriber.Record)element;
            if (ABORT.equals(rec.value())) {
                throw new IllegalStateException("Subscriber was aborted!");
            }
        }
    }

    void clear() {
        topics = new ConcurrentHashMap<>();
        topicToConsumer = new ConcurrentHashMap<>();
        commitStack.clear();
        groups.clear();
        committed.clear();
    }

    void commit(String topic) {
        ConcurrentLinkedDeque<IoMessageSubscriber.Record> deque = commitStack.get(topic);
        if(deque != null){
            deque.forEach(r -> {
                // The committed offset is one past the highest offset polled: pending offsets 4, 5
                // and 6 store 7, and merge with max keeps a smaller value from lowering it.
                if (r.get(PubSubRecord.OFFSET) instanceof Long offset) {
                    committed.merge(topic, offset + 1, Math::max);
                }
            });
            deque.clear();
        }
    }

    void rollback(String topic) {
        ConcurrentLinkedDeque<IoMessageSubscriber.Record> deque = commitStack.get(topic);
        if(deque != null){
            for(IoMessageSubscriber.Record record : deque){
                // Each record goes back to the tail with a fresh offset: one polled at 3 on a
                // topic whose last offset is 9 returns as offset 10.
                publishMessage(topic, record, new HashMap<>());
            }
            deque.clear();
        }
    }


    public long endOffset(String topic) {
        return topics.get(topic).endOffset();
    }

    public long seek(String topic, long place) {
        InMemoryTopic inMemoryTopic = topics.get(topic);
        BlockingQueue<IoMessageSubscriber.Record> queue = inMemoryTopic.getQueue();

        if(inMemoryTopic.endOffset() == 0){
            return 0;
        }

        // lastOffset is the offset just before the queue head: last offset 9 with 4 records queued
        // (6..9) gives 5.
        long lastOffset = inMemoryTopic.endOffset() == 0 ? 0 : inMemoryTopic.endOffset() - queue.size();

        // Past the end nothing is dropped and the head offset is returned: in that example, place
        // 12 gives 6.
        if(inMemoryTopic.endOffset() <  place){
            return lastOffset + 1;
        }

        // Place 8 gives toSkip 2, so records 6 and 7 are polled, lastOffset becomes 7 and 8 is
        // returned; a place at or before the head skips nothing.
        long toSkip = place - (lastOffset + 1);

        if (toSkip >= 1 && toSkip <= queue.size()) {
            for (int i = 0; i < toSkip; i++) {
                IoMessageSubscriber.Record rec = Util.rte(() -> queue.poll(100, TimeUnit.MILLISECONDS));
                lastOffset = (Long) rec.get(PubSubRecord.OFFSET);
            }
        }
        return lastOffset + 1;
    }

    /**
     * One topic's state; partitions is only a count, since every partition reads the same queue.
     */
    static class InMemoryTopic {
        private final String name;
        private final AtomicLong offset;
        private final BlockingQueue<IoMessageSubscriber.Record> queue;
        private final int limitSize;
        private volatile int partitions = 1;

        public String getName() {
            return name;
        }

        public long incrementAndGetOffset() {
            return offset.incrementAndGet();
        }

        public long endOffset() {
            return offset.get();
        }

        public InMemoryTopic(String name, BlockingQueue<IoMessageSubscriber.Record> queue, int limitSize) {
            this.name = name;
            this.queue = queue;
            this.limitSize = limitSize;
            // Starting at -1 makes the first incrementAndGet hand out offset 0.
            this.offset = new AtomicLong(-1);
        }

        public BlockingQueue<IoMessageSubscriber.Record> getQueue() {
            return queue;
        }


        public int getLimitSize() {
            return limitSize;
        }
    }


    static class BlockingQueueBinder {
        private BlockingQueueBinder() {
        }

        /**
         * A timeout of -1 blocks until a record arrives; any other value waits that many
         * milliseconds and may add nothing.
         */
        static void take(BlockingQueue<IoMessageSubscriber.Record> queue, Collection<IoMessageSubscriber.Record> batch, long pollTimeout) throws InterruptedException {
            IoMessageSubscriber.Record element = pollTimeout == -1 ?
                    queue.take() :
                    queue.poll(pollTimeout, TimeUnit.MILLISECONDS);

            if (element != null) {
                assertAborted(element);
                batch.add(element);
            }
        }
    }

}
