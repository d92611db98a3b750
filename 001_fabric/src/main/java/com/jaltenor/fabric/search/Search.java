package com.jaltenor.fabric.search;

import com.jaltenor.fabric.search.response.SearchResult;

/**
 * Entry point of the full-text search over the indexed LU tables.
 */
public final class Search {
    private Search() {
    }

    /**
     * Runs the query over the given tables of the search schema.
     */
    public static SearchResult execute(String query, String schema, String[] tables) {
        throw new UnsupportedOperationException("gap");
    }
}
