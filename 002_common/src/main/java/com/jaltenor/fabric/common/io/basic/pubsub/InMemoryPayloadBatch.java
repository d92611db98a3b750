/*
 * Records from one poll; commit does nothing here, because committing goes through the subscriber.
 */
package com.jaltenor.fabric.common.io.basic.pubsub;

import com.jaltenor.fabric.common.io.IoMessageSubscriber;

import java.util.ArrayList;

class InMemoryPayloadBatch extends ArrayList<IoMessageSubscriber.Record> implements IoMessageSubscriber.RecordBatch {

    @Override
    public void commit() {

    }

}
