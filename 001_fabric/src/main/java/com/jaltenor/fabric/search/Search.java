package com.jaltenor.fabric.search;

import com.jaltenor.fabric.search.response.IndexSearchResult;
import com.jaltenor.fabric.search.response.SearchResult;
import com.jaltenor.search.LocalSearchEngine;

import java.util.Arrays;
import java.util.List;

/**
 * Entry point of the full-text search over the indexed LU tables.
 */
public final class Search {
    private Search() {
    }

    /**
     * Runs the query over the given tables of the search schema (the index {@code <schema>.<table>}
     * of each).
     */
    public static SearchResult execute(String query, String schema, String[] tables) {
        List<String> indexes = Arrays.stream(tables).map(t -> schema + "." + t).toList();
        return new IndexSearchResult(schema, indexes, query, LocalSearchEngine.get().search(indexes, query));
    }
}
