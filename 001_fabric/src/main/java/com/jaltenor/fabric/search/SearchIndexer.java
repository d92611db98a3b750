package com.jaltenor.fabric.search;

import com.jaltenor.fabric.cdc.Util;
import com.jaltenor.fabric.common.stats.Stats;
import com.jaltenor.search.LocalSearchEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Feeds the search index from the CDC messages of the "Search" type (as {@code CdcManager}
 * publishes them). Each LU table has the index {@code <encoded LU>.<table>}, with the field iid and
 * the table's columns indexed for search; a row is the document {@code <iid>/<key values>}.
 */
public final class SearchIndexer {
    /** The field that holds the instance id of a document. */
    public static final String IID = "iid";

    private SearchIndexer() {
    }

    /**
     * Applies one message: a schema defines the indexes of its tables, a schema update changes or
     * drops them, a table delete removes the instance's documents (all of the table's when it
     * names no instance), and a row change puts or deletes the row's document.
     */
    @SuppressWarnings("unchecked")
    public static void apply(Map<String, Object> message) {
        Stats.Duration duration = Stats.start();
        String lu = (String) message.get("lu");
        String iid = (String) message.get("iid");
        LocalSearchEngine engine = LocalSearchEngine.get();
        switch (String.valueOf(message.get("kind"))) {
            case "SCHEMA" -> {
                Map<String, Object> schema = (Map<String, Object>) message.get("schema");
                for (Map<String, Object> table : (List<Map<String, Object>>) schema.get("tables")) {
                    Map<String, String> fields = new LinkedHashMap<>();
                    fields.put(IID, "TEXT");
                    ((List<Map<String, Object>>) table.get("columns")).forEach(c -> fields.put((String) c.get("name"), (String) c.get("type")));
                    engine.defineIndex(indexName(lu, (String) table.get("name")), fields);
                }
            }
            case "SCHEMA_UPDATE" -> {
                Map<String, Object> update = (Map<String, Object>) message.get("update");
                for (Map<String, Object> table : (List<Map<String, Object>>) update.get("tables")) {
                    String index = indexName(lu, (String) table.get("name"));
                    if ("REMOVED".equals(table.get("updateType"))) {
                        engine.dropIndex(index);
                        continue;
                    }
                    Map<String, String> fields = new LinkedHashMap<>();
                    Map<String, String> current = engine.fields(index);
                    if (current != null && !"ADDED".equals(table.get("updateType"))) {
                        fields.putAll(current);
                    }
                    fields.putIfAbsent(IID, "TEXT");
                    for (Map<String, Object> c : (List<Map<String, Object>>) table.getOrDefault("columns", List.of())) {
                        if ("REMOVED".equals(c.get("updateType"))) {
                            fields.remove((String) c.get("name"));
                        } else {
                            fields.put((String) c.get("name"), (String) c.get("type"));
                        }
                    }
                    engine.defineIndex(index, fields);
                }
            }
            case "DELETE_TABLES" -> ((Collection<String>) message.get("tables")).forEach(t -> {
                if (iid != null) {
                    engine.deleteWhere(indexName(lu, t), IID, iid);
                } else {
                    engine.search(List.of(indexName(lu, t)), "*").forEach(hit -> engine.delete(hit.index(), hit.id()));
                }
            });
            case "DATA" -> {
                String index = indexName(lu, (String) message.get("table"));
                List<String> pk = (List<String>) message.get("pk");
                Map<String, Object> before = (Map<String, Object>) message.get("before");
                Map<String, Object> after = (Map<String, Object>) message.get("after");
                if (before != null) {
                    engine.delete(index, docId(iid, pk, before));
                }
                if (after != null) {
                    Map<String, Object> doc = new LinkedHashMap<>();
                    doc.put(IID, iid);
                    ((List<String>) message.get("columns")).forEach(c -> doc.put(c, after.get(c)));
                    engine.put(index, docId(iid, pk, after), doc);
                }
            }
            default -> throw new IllegalArgumentException("Unknown CDC message kind " + message.get("kind"));
        }
        duration.done(Stats.searchLoaderInsert);
    }

    /**
     * The index of an LU table.
     */
    public static String indexName(String lu, String table) {
        return Util.encodeName(lu) + "." + table;
    }

    /**
     * The document id of a row: the iid and the key values (all values when the table has no key).
     */
    private static String docId(String iid, List<String> pk, Map<String, Object> row) {
        List<Object> key = new ArrayList<>();
        if (pk == null || pk.isEmpty()) {
            key.addAll(row.values());
        } else {
            pk.forEach(c -> key.add(row.get(c)));
        }
        return iid + "/" + key;
    }
}
