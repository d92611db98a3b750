/*
 * Builds a storage engine from a table name, its column names and initial rows.
 */
package com.jaltenor.fabric.common.mtable;

public interface MTableFactory {
    MTableEngine create(String name, String[] columns, Iterable<Object[]> rows);
}
