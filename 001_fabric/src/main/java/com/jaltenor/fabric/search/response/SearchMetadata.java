/*
 * Keeps a result's field names in order and asks the result for each field's type, so the types
 * come from the result's own fieldType.
 */
package com.jaltenor.fabric.search.response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The fields of a search result: their names, in order, and types.
 */
public class SearchMetadata {
    private final SearchResult result;
    private final List<String> names;

    public SearchMetadata(SearchResult result, Set<String> columnNames) {
        this.result = result;
        // Copies the names into a list, so later changes to the given set do not shift the
        // indexes.
        this.names = new ArrayList<>(columnNames);
    }

    public int getFieldsCount() {
        return names.size();
    }

    public String getFieldName(int index) {
        return names.get(index);
    }

    public Type getFieldType(int index) {
        return result.fieldType(names.get(index));
    }
}
