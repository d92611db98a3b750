/*
 * Contract for collecting records with add and then committing them with commit.
 */
package com.jaltenor.fabric.common.io.basic.pubsub;

import com.jaltenor.fabric.common.io.IoMessageSubscriber;

public interface BulkCommit {
    void add(IoMessageSubscriber.Record rec);
    void commit() throws Exception;
}
