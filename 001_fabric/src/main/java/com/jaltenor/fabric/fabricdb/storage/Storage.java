package com.jaltenor.fabric.fabricdb.storage;

import java.util.stream.Stream;

/**
 * A store of micro-DB blobs of one schema, keyed by instance id, each with its version and schema hash.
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

    /**
     * The stored instance, or null if none is stored.
     */
    StoredMDB load(String iid);

    /**
     * The stored version of the instance; 0 if none is stored.
     */
    long version(String iid);

    /**
     * The size in bytes of the stored instance; 0 if none is stored.
     */
    long size(String iid);

    /**
     * Stores the content as the instance's new version and returns that version: the time in ms, or one more
     * than the previous version when that is not older.
     */
    long store(String iid, long schemaHash, byte[] content);

    @Override
    void close();
}
