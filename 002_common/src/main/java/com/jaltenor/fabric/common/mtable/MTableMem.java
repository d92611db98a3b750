/*
 * Keeps all rows in an in-memory list and answers lookups from hash indexes built on request. Each
 * index maps a string made from a row's key-column values to the rows holding them, so a lookup
 * turns its values into the same string and reads one bucket. Indexes are held by name in a
 * concurrent map, while the row list is filled once in the constructor.
 */
package com.jaltenor.fabric.common.mtable;

import com.jaltenor.fabric.common.SupplierIterator;
import com.jaltenor.fabric.common.VirtualMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

class MTableMem implements MTableEngine {
    private final List<Object[]> rows = new ArrayList<>();
    private final Map<String, Map<String, List<Object[]>>> allKeys = new ConcurrentHashMap<>();
    private final Map<String, Integer> colPos;

    public MTableMem(String name, String[] columns, Iterable<Object[]> rows) {
        rows.forEach(this.rows::add);
        colPos = VirtualMap.keyMap(() -> Arrays.stream(columns).iterator());
    }

    public void createIndex(String name, Collection<String> key, boolean caseInsensitive) {
        // Building scans every row; putting under an existing name replaces the earlier index.
        allKeys.put(name, createIndex(key, caseInsensitive));
    }

    public List<Object[]> rowsByKey(String keyName, Collection<Object> keyValues, boolean caseInsensitive) {
        // The index named keyName must already exist because get's result is used directly;
        // MTableImp creates it first. A value combination with no rows gives an empty list.
        return allKeys.get(keyName).getOrDefault(indexConcat(keyValues, caseInsensitive), Collections.emptyList());
    }

    public Object[] randomRow() {
        if (rows.size() == 0)
            return null;
        return rows.get(ThreadLocalRandom.current().nextInt(0, rows.size()));
    }

    private Map<String, List<Object[]>> createIndex(Collection<String> key, boolean caseInsensitive) {
        Map<String, List<Object[]>> index = new HashMap<>();
        for (Object[] row : rows) {
            List<Object> ix = new ArrayList<>(key.size());
            for (String col : key) {
                // Values are taken in the key collection's order, which must match the order
                // lookups pass their values in.
                ix.add(row[colPos.get(col)]);
            }
            index.computeIfAbsent(indexConcat(ix, caseInsensitive), x -> new ArrayList<>()).add(row);
        }
        return index;
    }

    /**
     * Each value gets prefix "_-|" while null gets "_-null", so null differs from the string
     * "null": (null, "A") gives "_-null_-|A" but ("null", "A") gives "_-|null_-|A". With
     * caseInsensitive, strings are lower-cased in the root locale, so "A" becomes "_-|a".
     */
    private String indexConcat(Collection<Object> keyValues, boolean caseInsensitive) {
        StringBuilder sb = new StringBuilder();
        for (Object kv : keyValues) {
            if (kv == null) {
                sb.append("_-null");
                continue;
            }
            sb.append("_-|");
            if (caseInsensitive && kv instanceof String)
                kv = ((String) kv).toLowerCase(Locale.ROOT);
            sb.append(kv);
        }
        return sb.toString();
    }

    @Override
    public MTable.AllRows<Object[]> allRows() {
        Iterator<Object[]> i = rows.iterator();
        // Each row handed out is a copy, so callers changing the array do not alter the stored
        // rows; the close action is empty because nothing needs releasing.
        SupplierIterator<Object[]> ii = new SupplierIterator<>(() -> i.hasNext() ? copy(i.next()) : null);
        return new AllRowsImp<>(ii, () -> {});
    }

    private Object[] copy(Object[] a) {
        Object[] b = new Object[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    @Override
    public long size() {
        return rows.size();
    }
}
