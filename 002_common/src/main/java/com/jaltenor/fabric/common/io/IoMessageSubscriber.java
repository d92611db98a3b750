/*
 * Subscriber contract. Messages arrive as RecordBatches of Records, each a map keyed by the
 * constants below, and offsets can be moved or queried per topic partition.
 */
package com.jaltenor.fabric.common.io;

import com.jaltenor.fabric.common.IteratorTranslate;
import com.jaltenor.fabric.common.io.basic.pubsub.BulkCommit;

import java.util.Iterator;
import java.util.Map;

public interface IoMessageSubscriber extends AutoCloseable {

    /**
     * The default BulkCommit ignores added records and commits nothing.
     */
    default BulkCommit bulkCommit() {
        return new BulkCommit() {
            @Override
            public void add(Record record) {
                // noop
            }

            @Override
            public void commit() throws Exception {
                // noop
            }
        };
    }

    /**
     * Calls receiveBatch once and wraps it lazily. The outer iteration yields one Iterable per
     * batch, and the inner one maps each Record to value(). Every outer iteration shares the same
     * batch iterator, so a second walk resumes where the first stopped, and no batch is committed
     * here.
     */
    default <T> Iterable<Iterable<T>> receive() throws Exception {
        final Iterator<RecordBatch> batches = receiveBatch().iterator();
        return () -> new IteratorTranslate<Iterable<T>, RecordBatch>(batches,
                batch -> () -> new IteratorTranslate<T, Record>(batch.iterator(), Record::value) );
    }

    Iterable<RecordBatch> receiveBatch() throws Exception;

    interface RecordBatch extends Iterable<Record> {
        void commit();
    }

    interface Record extends Map<String, Object> {

        <T> T value();

        String VALUE = "value";
        String TOPIC = "topic";
        String KEY = "key";
        String PARTITION = "partition";
        String OFFSET = "offset";
        String TIMESTAMP = "timestamp";

    }

    long seek(String topic, int partition, long offset);
    long endOffset(String topic, int partition);
    long position(String topic, int partition);

}
