/*
 * Sends index creation and closing to several engines but serves every read from the first one, so
 * the others get the same index definitions without answering queries through this class. At least
 * one engine is needed for any read.
 */
package com.jaltenor.fabric.common.mtable;

import com.jaltenor.fabric.common.Util;

import java.util.Collection;
import java.util.List;

public class MTableMultiple implements MTableEngine {
    private final MTableEngine[] engines;

    public MTableMultiple(MTableEngine...engines) {
        this.engines = engines;
    }

    @Override
    public void createIndex(String name, Collection<String> key, boolean caseInsensitive) {
        for (MTableEngine engine : engines) {
            engine.createIndex(name, key, caseInsensitive);
        }
    }

    @Override
    public List<Object[]> rowsByKey(String keyName, Collection<Object> keyValues, boolean caseInsensitive) {
        // Lookups, random rows, iteration and size all come from engines[0] alone.
        return engines[0].rowsByKey(keyName, keyValues, caseInsensitive);
    }

    @Override
    public Object[] randomRow() {
        return engines[0].randomRow();
    }

    @Override
    public MTable.AllRows<Object[]> allRows() {
        return engines[0].allRows();
    }

    @Override
    public long size() {
        return engines[0].size();
    }

    @Override
    public void close() throws Exception {
        for (MTableEngine engine : engines) {
            Util.safeClose(engine);
        }
    }
}
