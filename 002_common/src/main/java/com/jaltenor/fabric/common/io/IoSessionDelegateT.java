/*
 * Forwarding session that passes each overridden IoSession operation to a wrapped session held in
 * a private field. Subclasses can read that session through delegate() and replace it through
 * delegate(I). Forwarding reads the field directly, so overriding delegate() does not change where
 * calls go. IoMessageBroker's createTopic, alterTopic, listTopics, listGroups, describeTopic and
 * describeGroup are not overridden here, so they run their interface defaults. The parameterless
 * publisher and subscriber reach the wrapped session through the overridden map versions.
 */
package com.jaltenor.fabric.common.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.function.Predicate;

public class IoSessionDelegateT<I extends IoSession> implements IoSession {

    /**
     * Not final, so delegate(I) can swap the target. Every later call goes to the new session.
     */
    private I session;

    public IoSessionDelegateT(I session) {
        this.session = session;
    }

    protected I delegate() {
        return session;
    }

    /**
     * Replacing the session only reassigns the field; the previous session is not closed.
     */
    protected void delegate(I session) {
        this.session = session;
    }

    @Override
    public void close() throws Exception {
        session.close();
    }

    @Override
    public IoSessionCompartment compartment() {
        return session.compartment();
    }

    @Override
    public <T extends IoSession> T unwrap() {
        return session.unwrap();
    }

    @Override
    public Statement statement() throws Exception {
        return session.statement();
    }

    @Override
    public Statement prepareStatement(String command) throws Exception {
        return session.prepareStatement(command);
    }

    @Override
    public boolean isTransactional() throws Exception {
        return session.isTransactional();
    }

    @Override
    public void beginTransaction() throws Exception {
        session.beginTransaction();
    }

    @Override
    public void commit() throws Exception {
        session.commit();
    }

    @Override
    public void rollback() throws Exception {
        session.rollback();
    }

    @Override
    public InputStream read(final Map<String, Object> params) throws Exception {
        return session.read(params);
    }

    @Override
    public OutputStream write(final Map<String, Object> params) throws Exception {
        return session.write(params);
    }

    @Override
    public <T> T object(final Map<String, Object> params) throws Exception {
        return session.object(params);
    }

    @Override
    public IoMessagePublisher publisher(final Map<String, Object> args) throws Exception {
        return session.publisher(args);
    }

    @Override
    public IoMessageSubscriber subscriber(final Map<String, Object> args) throws Exception {
        return session.subscriber(args);
    }

    @Override
    public void removeTopics(final Predicate<String> removalCheck) {
        session.removeTopics(removalCheck);
    }

    @Override
    public boolean isTopicExist(final String topic) {
        return session.isTopicExist(topic);
    }

    @Override
    public boolean isGroupExist(final String groupId) {
        return session.isGroupExist(groupId);
    }

    @Override
    public void testConnection() {
        session.testConnection();
    }

    @Override
    public String productName() {
        return session.productName();
    }

    @Override
    public void abort() throws Exception {
        session.abort();
    }

    @Override
    public int commitOrder() {
        return session.commitOrder();
    }

    @Override
    public void commitOrder(final int order) {
        session.commitOrder(order);
    }

    @Override
    public <T> T getMetadata(final Map<String, Object> params) throws Exception {
        return session.getMetadata(params);
    }

    @Override
    public <T> T getMetadata() throws Exception {
        return session.getMetadata();
    }
}
