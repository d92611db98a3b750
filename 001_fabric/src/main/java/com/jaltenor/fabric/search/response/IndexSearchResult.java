package com.jaltenor.fabric.search.response;

import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.search.LocalSearchEngine;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The hits of a search over indexes of the search engine. Its fields are those of the index
 * definitions (then any other field a hit has), typed by the definitions.
 */
public class IndexSearchResult extends AbstractSearchResult {
    private final String schema;
    private final List<String> indexes;
    private final String query;
    private final List<LocalSearchEngine.Hit> hits;
    private final Iterator<LocalSearchEngine.Hit> cursor;
    private final Map<String, String> fieldTypes = new LinkedHashMap<>();

    public IndexSearchResult(String schema, List<String> indexes, String query, List<LocalSearchEngine.Hit> hits) {
        this.schema = schema;
        this.indexes = indexes;
        this.query = query;
        this.hits = hits;
        this.cursor = hits.iterator();
        indexes.forEach(i -> Util.def(LocalSearchEngine.get().fields(i), Map.<String, String>of()).forEach(fieldTypes::putIfAbsent));
        hits.forEach(h -> h.source().keySet().forEach(f -> fieldTypes.putIfAbsent(f, null)));
    }

    @Override
    public String getCatalogName() {
        return schema;
    }

    @Override
    public String indexName() {
        return String.join(",", indexes);
    }

    @Override
    public boolean next() {
        if (!cursor.hasNext()) {
            return false;
        }
        Map<String, Object> doc = cursor.next().source();
        valueByName.clear();
        valueByIndex.clear();
        fieldTypes.keySet().forEach(f -> valueByName.put(f, doc.get(f)));
        valueByName.entrySet().forEach(e -> valueByIndex.add(() -> e));
        return true;
    }

    @Override
    public SearchMetadata getMetadata() {
        return new SearchMetadata(this, fieldTypes.keySet());
    }

    /**
     * {"schema", "query", "total", "hits": [{"index", "id", "source"}]}.
     */
    @Override
    public String asJson() {
        return Json.get().toJson(Util.map("schema", schema, "query", query, "total", hits.size(),
                "hits", hits.stream().map(h -> Util.map("index", h.index(), "id", h.id(), "source", h.source())).toList()));
    }

    /**
     * The Java type of a field by its index definition: INTEGER is Long, REAL Double, BLOB
     * byte[], any other type String; a field no definition has is Object.
     */
    @Override
    public Type fieldType(String name) {
        String type = fieldTypes.get(name);
        if (type == null) {
            return Object.class;
        }
        return switch (type.toUpperCase()) {
            case "INTEGER" -> Long.class;
            case "REAL" -> Double.class;
            case "BLOB" -> byte[].class;
            default -> String.class;
        };
    }

    @Override
    public void close() {
    }
}
