/*
 * Storage behind a table: indexes are created by name over key columns, then rows are fetched by
 * that index name and matching key values.
 */
package com.jaltenor.fabric.common.mtable;

import java.util.Collection;
import java.util.List;

public interface MTableEngine extends AutoCloseable {
    void createIndex(String name, Collection<String> key, boolean caseInsensitive);

    List<Object[]> rowsByKey(String keyName, Collection<Object> keyValues, boolean caseInsensitive);

    Object[] randomRow();

    MTable.AllRows<Object[]> allRows();

    /**
     * Closing does nothing unless an engine overrides it.
     */
    @Override
    default void close() throws Exception {
    }

    long size();
}
