/*
 * Wraps a search result so that column names are known before rows are served. The first next or
 * getMetadata call buffers up to CONFIG.MAX_READ_AHEAD_RESULTS documents and gathers their keys as
 * sorted column names. Each later next appends one more document from the delegate and serves the
 * front one, so the buffer stays ahead until the delegate runs dry.
 */
package com.jaltenor.fabric.session.command.search;

import com.jaltenor.fabric.search.response.AbstractSearchResult;
import com.jaltenor.fabric.search.response.SearchMetadata;
import com.jaltenor.fabric.search.response.SearchResult;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

class ReadAheadSearchResult extends AbstractSearchResult {
    private final Deque<Map<String, Object>> cache = new LinkedList<>();
    private final SearchResult delegate;
    private final Set<String> columnNames = new TreeSet<>();
    private boolean cacheInit = false;

    public ReadAheadSearchResult(SearchResult delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getCatalogName() {
        return delegate.getCatalogName();
    }

    @Override
    public String indexName() {
        return delegate.indexName();
    }

    @Override
    public boolean next() {
        if (cacheIsEmpty()) return false;

        return addToCache();
    }

    @Override
    public SearchMetadata getMetadata() {
        if (!cacheInit) {
            initCache();
        }
        return new SearchMetadata(this, columnNames);
    }

    @Override
    public String asJson() {
        return delegate.asJson();
    }

    @Override
    public void close() throws Exception {
        delegate.close();
    }

    /**
     * Example with a limit of 3 and documents d1 to d5: init buffers d1, d2 and d3 and serves d1.
     * Later calls append d4 and then d5 while serving d2 and d3. Once the delegate is exhausted,
     * d4 and d5 are served from the buffer, then false is returned.
     */
    private boolean addToCache() {
        if (!cacheInit) {
            initCache();
        } else if (delegate.next()) {
            cache.addLast(new TreeMap<>(delegate.valueByName()));
        }

        if (!cache.isEmpty()) {
            updateCurrDoc(cache.pop());
            return true;
        }
        return false;
    }

    private void updateCurrDoc(Map<String, Object> doc) {
        valueByIndex.clear();
        valueByName.clear();
        // Every row carries exactly the read-ahead column names: keys absent from the document
        // become null, and keys outside the set are dropped.
        columnNames.forEach(s->valueByName.put(s, doc.get(s)));
        valueByIndex = new ArrayList<>(valueByName.size());
        valueByName.entrySet().forEach(e-> valueByIndex.add(()->e));
    }

    private boolean cacheIsEmpty() {
        return cacheInit && cache.isEmpty();
    }

    private void initCache() {
        // Read ahead up to the configured limit to collect the column names
        while (cache.size() < CONFIG.MAX_READ_AHEAD_RESULTS && delegate.next()) {
            Map<String, Object> doc = new TreeMap<>(delegate.valueByName());
            cache.addLast(doc);
            // A document adds its keys only when it has more keys than the set already holds: for
            // {a,b} followed by {c}, the columns stay {a,b}.
            if (columnNames.size() < doc.size()) {
                columnNames.addAll(doc.keySet());
            }
        }
        cacheInit = true;
    }
}
