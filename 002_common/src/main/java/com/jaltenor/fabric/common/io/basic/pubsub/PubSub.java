/*
 * Transactional, closable base for publishers and subscribers; abort does nothing unless
 * overridden.
 */
package com.jaltenor.fabric.common.io.basic.pubsub;

import com.jaltenor.fabric.common.io.IoTransaction;

public interface PubSub extends IoTransaction, AutoCloseable{
    default void abort() throws Exception {
    }
}
