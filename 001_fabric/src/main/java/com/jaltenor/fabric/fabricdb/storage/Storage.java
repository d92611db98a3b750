package com.jaltenor.fabric.fabricdb.storage;

import java.util.stream.Stream;

/**
 * A store of micro-DB blobs of one schema, keyed by instance id.
 */
public interface Storage extends AutoCloseable {

    /**
     * The stored instance ids; close the stream after use.
     */
    Stream<String> listInstances();

    /**
     * Deletes the stored instance; false if none was stored.
     */
    boolean erase(String iid);

    @Override
    void close();
}
