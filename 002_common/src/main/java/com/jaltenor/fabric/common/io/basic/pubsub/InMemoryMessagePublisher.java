/*
 * Publishes to the in-memory broker: each send wraps the payload in a PubSubRecord and hands it to
 * the broker with this publisher's props, and the broker then stamps the record's topic and
 * offset. Transactions are not supported, so the transaction calls do nothing.
 */
package com.jaltenor.fabric.common.io.basic.pubsub;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoMessagePublisher;
import com.jaltenor.fabric.common.io.IoMessageSubscriber;

import java.util.Map;

class InMemoryMessagePublisher implements IoMessagePublisher, PubSub {
    private final InMemoryMessageSession provider;
    private Map<String, Object> props;

    InMemoryMessagePublisher(InMemoryMessageSession provider, Map<String, Object> props) {
        this.provider = provider;
        this.props = props;
    }

    @Override
    public void send(Object message, Map<String, Object> map) {
        sendSync(message, map);
    }

    @Override
    public IoMessageSubscriber.Record sendSync(Object message, Map<String, Object> map) {
        // A topic in the call map wins; otherwise the session's configured topic is used.
        String topic = PubSubDefaults.TOPIC.get(map);
        if (Util.isEmpty(topic)) topic = provider.getTopic();
        if (Util.isEmpty(topic)) throw new RuntimeException("Topic Can't be empty");

        IoMessageSubscriber.Record payLoad = new PubSubRecord(message);
        send(payLoad, topic);

        // The returned record is the object the broker stamped, so it carries its assigned offset.
        return payLoad;
    }

    public void send(IoMessageSubscriber.Record message, String topic) {
        InMemoryMessageBroker.getInstance().publishMessage(topic, message, props);
    }

    @Override
    public void close() throws Exception {
        //nothing to close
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
    }

    @Override
    public void rollback() throws Exception {

    }
}
