/*
 * Base session class. Every operation it overrides throws UnsupportedOperationException, except
 * two. isTransactional answers false, and the commit order is kept in a settable field. Subclasses
 * override only the capabilities they actually provide.
 */
package com.jaltenor.fabric.common.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public abstract class AbstractIoSession implements IoSession {

	/**
	 * Starts at COMMIT_ORDER_WRITE (10), the same as IoTransaction's default, but unlike that
	 * default it can be changed through commitOrder(int).
	 */
	private int commitOrder = IoTransaction.COMMIT_ORDER_WRITE;

	@Override
	public IoCommand.Statement statement() throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public IoCommand.Statement prepareStatement(String command) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream read(Map<String, Object> params) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public OutputStream write(Map<String, Object> params) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Answering false is consistent with beginTransaction, commit and rollback, all of which throw
	 * here.
	 */
	@Override
	public boolean isTransactional() throws Exception {
		return false;
	}

	@Override
	public void beginTransaction() throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void commit() throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void rollback() throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public int commitOrder() {
		return commitOrder;
	}

	@Override
	public void commitOrder(int order) {
		commitOrder = order;
	}

	@Override
	public IoMessagePublisher publisher(Map<String, Object> args) {
		throw new UnsupportedOperationException();

	}

	@Override
	public IoMessageSubscriber subscriber(Map<String, Object> args) {
		throw new UnsupportedOperationException();

	}

	@Override
	public boolean isTopicExist(String topic) {
		throw new UnsupportedOperationException();

	}

	@Override
	public boolean isGroupExist(String groupId) {
		throw new UnsupportedOperationException();

	}

	@Override
	public void testConnection() {
		throw new UnsupportedOperationException();

	}
}
