/*
 * Exposes a search result as a table whose columns and types come from metadata fetched once at
 * construction and copied into arrays on first use. Unless precise metadata or null replacement is
 * configured, the result is first wrapped in ReadAheadSearchResult so that column names are
 * gathered by reading ahead. Rows stream straight off the result cursor, so the table can be
 * walked only once.
 */
package com.jaltenor.fabric.session.command.search;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.search.SearchConfig;
import com.jaltenor.fabric.search.response.SearchMetadata;
import com.jaltenor.fabric.search.response.SearchResult;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;

class SearchResultSet implements FabricResult {
    private static final SearchConfig CONFIG = Configurator.load(SearchConfig.class);

    private final SearchResult result;
    private final SearchMetadata metadata;
    private String[] cachedColumns;
    private Type[] cachedTypes;

    public SearchResultSet(SearchResult result) {
        this.result = impl(result);
        // With the read-ahead wrapper, this call already pulls the buffered documents from the
        // delegate.
        this.metadata = this.result.getMetadata();
    }

    @Override
    public String[] columns() {
        if (cachedColumns == null) {
            int count = metadata.getFieldsCount();
            cachedColumns = new String[count];
            for (int i = 0; i < count; i++) {
                cachedColumns[i] = metadata.getFieldName(i);
            }
        }
        return cachedColumns;
    }

    @Override
    public Type[] types() {
        if (cachedTypes == null) {
            int count = metadata.getFieldsCount();
            cachedTypes = new Type[count];
            for (int i = 0; i < count; i++) {
                cachedTypes[i] = metadata.getFieldType(i);
            }
        }
        return cachedTypes;
    }

    @NotNull
    @Override
    public Iterator<Object[]> iterator() {
        return stream().iterator();
    }

    public Stream<Object[]> stream() {
        return StreamSupport.stream(
                ((Iterable<Object[]>) () -> new Iterator<Object[]>() {
                    @Override
                    public boolean hasNext() {
                        // hasNext advances the cursor, so it must be called exactly once before
                        // each next; calling it twice skips a row.
                        return result.next();
                    }

                    @Override
                    public Object[] next() {
                        // A row holds one value per metadata field, read by index from 0 to
                        // fieldsCount minus one.
                        return IntStream.range(0, metadata.getFieldsCount())
                                .mapToObj(result::get)
                                .toArray();
                    }
                }).spliterator(), false);
    }

    @Override
    public void close() throws Exception {
        Util.safeClose(result);
    }

    private static SearchResult impl(SearchResult result) {
        if (CONFIG.USE_PRECISE_METADATA || CONFIG.REPLACE_NULLS_WITH_VALUES) {
            return result;
        } else {
            return new ReadAheadSearchResult(result);
        }
    }
}
