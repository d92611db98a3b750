/*
 * Reads one in-memory topic as its only subscriber. Construction creates the topic if needed and
 * registers with the broker, and iterating receiveBatch polls the broker for batches of at most
 * one record. Polled records stay pending in the broker until commit or rollback, which act on the
 * whole topic. close releases the registration, and abort wakes a blocked reader with a marker
 * record.
 */
package com.jaltenor.fabric.common.io.basic.pubsub;

import com.jaltenor.fabric.common.SupplierIterator;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoMessageSubscriber;
import com.jaltenor.fabric.common.io.IoSession;

import java.util.Map;

class InMemoryMessageSubscriber implements IoMessageSubscriber, PubSub {
    private final String subscriberKey;
    protected Iterable<RecordBatch> iterableBatch;
    protected SupplierIterator<RecordBatch> iteratorBatch;

    protected final String topic;
    protected final Map<String, Object> props;

    InMemoryMessageSubscriber(Map<String, Object> props) {
        topic = PubSubDefaults.TOPIC.get(props);
        if (Util.isEmpty(topic)) {
            throw new IllegalStateException("can't subscribe on empty topic!");
        }
        if (!InMemoryMessageBroker.getInstance().isTopicExist(topic)) {
            InMemoryMessageBroker.getInstance().createTopic(topic, props);
        }

        // Throws if another subscriber already holds this topic.
        subscriberKey = InMemoryMessageBroker.getInstance().subscribe(topic);
        iteratorBatch = new SupplierIterator<>(this::poll);
        // Every receiveBatch call returns the same iterator, so a new loop continues where the
        // last one stopped.
        iterableBatch = () -> iteratorBatch;
        this.props = props;
    }

    @Override
    public Iterable<RecordBatch> receiveBatch() {
        return iterableBatch;
    }

    @Override
    public long seek(String topic, int partition, long place) {
        // The partition is ignored, and the broker drops queued records that come before place.
        return InMemoryMessageBroker.getInstance().seek(topic, place);
    }

    @Override
    public long endOffset(String topic, int partition) {
        return InMemoryMessageBroker.getInstance().endOffset(topic);
    }

    @Override
    public long position(String topic, int partition) {
        return 0;
    }

    protected RecordBatch poll() {
        return Util.rte(() -> InMemoryMessageBroker.getInstance().poll(props));
    }

    @Override
    public void close() throws Exception {
        InMemoryMessageBroker.getInstance().unsubscribe(topic, subscriberKey);
    }

    @Override
    public void abort() throws Exception {
        //the subscriber aborts once it polls this marker message
        try (IoSession session = new InMemoryMessageSession()) {
            // A fresh session publishes the ABORT marker to this topic, and the broker throws when
            // a poll takes it.
            session.publisher(Util.map())
                    .send(InMemoryMessageBroker.ABORT, Util.map(PubSubDefaults.TOPIC.getName(),topic));
        }
    }

    @Override
    public boolean isTransactional() throws Exception {
        return false;
    }

    @Override
    public void beginTransaction() throws Exception {

    }

    @Override
    public void commit() throws Exception {
        InMemoryMessageBroker.getInstance().commit(topic);
    }

    @Override
    public void rollback() throws Exception {
        InMemoryMessageBroker.getInstance().rollback(topic);
    }
}
