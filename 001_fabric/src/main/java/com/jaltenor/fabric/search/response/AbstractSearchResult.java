/*
 * Base for search results that expose the current hit two ways; subclasses refill valueByName and
 * valueByIndex on each move.
 */
package com.jaltenor.fabric.search.response;

import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.search.SearchConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Base of search results that hold the current hit as fields by name and by index.
 */
public abstract class AbstractSearchResult implements SearchResult {
    /**
     * Loaded once and shared by all results.
     */
    protected static final SearchConfig CONFIG = Configurator.load(SearchConfig.class);

    /**
     * Each supplier yields a name/value entry; IndexSearchResult adds them in field order, so
     * entry i matches metadata field i.
     */
    @SuppressWarnings("rawtypes")
    protected List<Supplier<Map.Entry>> valueByIndex = new ArrayList<>();
    protected Map<String, Object> valueByName = new LinkedHashMap<>();

    @Override
    public Map<String, Object> valueByName() {
        return valueByName;
    }

    @Override
    public Object get(int index) {
        // An index outside the list throws IndexOutOfBoundsException.
        return valueByIndex.get(index).get().getValue();
    }
}
