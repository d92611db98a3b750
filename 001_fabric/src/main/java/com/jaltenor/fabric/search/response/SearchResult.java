package com.jaltenor.fabric.search.response;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * The hits of a search, read one at a time like a cursor.
 */
public interface SearchResult extends AutoCloseable {
    String getCatalogName();

    String indexName();

    /**
     * Moves to the next hit; false when there is none.
     */
    boolean next();

    SearchMetadata getMetadata();

    /**
     * The whole response as JSON.
     */
    String asJson();

    /**
     * The fields of the current hit by name.
     */
    Map<String, Object> valueByName();

    /**
     * The field of the current hit at the metadata index.
     */
    Object get(int index);

    /**
     * The Java type of the field; Object when the result does not know it.
     */
    default Type fieldType(String name) {
        return Object.class;
    }
}
