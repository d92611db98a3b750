// Stand-in for the search engine host (a full-text index server), written for this repo.
package com.jaltenor.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain in-memory index in this process, standing in for the search engine host. It holds
 * named indexes (names match ignoring case), each with its field definitions (name to type) and
 * its documents by id. A query is a list of terms separated by blanks, all of which must match:
 * {@code field:value} matches a document whose field holds the value, a bare {@code value}
 * matches one whose any field holds it (containment, ignoring case; double quotes keep blanks in
 * a value); an empty query or {@code *} matches every document.
 */
public final class LocalSearchEngine {
    private static final LocalSearchEngine INSTANCE = new LocalSearchEngine();
    private static final Pattern TERM = Pattern.compile("(?:([\\w.$-]+):)?(\"[^\"]*\"|\\S+)");

    private final Map<String, Index> indexes = new ConcurrentHashMap<>();

    private LocalSearchEngine() {
    }

    public static LocalSearchEngine get() {
        return INSTANCE;
    }

    /**
     * One hit: the index, the document id and the document's fields.
     */
    public record Hit(String index, String id, Map<String, Object> source) {
    }

    /**
     * Creates the index or replaces its field definitions (name to type); its documents stay.
     */
    public void defineIndex(String index, Map<String, String> fields) {
        index(index).fields = new LinkedHashMap<>(fields);
    }

    public void dropIndex(String index) {
        indexes.remove(key(index));
    }

    /**
     * The field definitions of the index, or null when there is no such index.
     */
    public Map<String, String> fields(String index) {
        Index i = indexes.get(key(index));
        return i == null ? null : i.fields;
    }

    public Collection<String> listIndexes() {
        return indexes.values().stream().map(i -> i.name).toList();
    }

    /**
     * Adds or replaces the document of that id, creating the index when missing.
     */
    public void put(String index, String id, Map<String, Object> document) {
        Index i = index(index);
        synchronized (i) {
            i.docs.put(id, new LinkedHashMap<>(document));
        }
    }

    public void delete(String index, String id) {
        Index i = indexes.get(key(index));
        if (i != null) {
            synchronized (i) {
                i.docs.remove(id);
            }
        }
    }

    /**
     * Deletes the documents whose field equals the value (compared as text); returns how many.
     */
    public int deleteWhere(String index, String field, Object value) {
        Index i = indexes.get(key(index));
        if (i == null) {
            return 0;
        }
        synchronized (i) {
            int before = i.docs.size();
            i.docs.values().removeIf(d -> Objects.equals(String.valueOf(d.get(field)), String.valueOf(value)));
            return before - i.docs.size();
        }
    }

    public int count(String index) {
        Index i = indexes.get(key(index));
        return i == null ? 0 : i.docs.size();
    }

    /**
     * The documents of the indexes that match the query, index by index in insertion order; an
     * unknown index has no documents.
     */
    public List<Hit> search(List<String> indexNames, String query) {
        List<String[]> terms = new ArrayList<>();
        Matcher m = TERM.matcher(query == null ? "" : query.trim());
        while (m.find()) {
            String value = m.group(2);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if (m.group(1) != null || !"*".equals(value)) {
                terms.add(new String[]{m.group(1), value.toLowerCase(Locale.ROOT)});
            }
        }
        List<Hit> hits = new ArrayList<>();
        for (String name : indexNames) {
            Index i = indexes.get(key(name));
            if (i == null) {
                continue;
            }
            synchronized (i) {
                i.docs.forEach((id, doc) -> {
                    if (terms.stream().allMatch(t -> matches(doc, t[0], t[1]))) {
                        hits.add(new Hit(i.name, id, new LinkedHashMap<>(doc)));
                    }
                });
            }
        }
        return hits;
    }

    private static boolean matches(Map<String, Object> doc, String field, String value) {
        if (field == null) {
            return doc.values().stream().anyMatch(v -> contains(v, value));
        }
        return doc.entrySet().stream().anyMatch(e -> e.getKey().equalsIgnoreCase(field) && contains(e.getValue(), value));
    }

    private static boolean contains(Object v, String value) {
        return v != null && String.valueOf(v).toLowerCase(Locale.ROOT).contains(value);
    }

    private Index index(String name) {
        return indexes.computeIfAbsent(key(name), k -> new Index(name));
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static final class Index {
        private final String name;
        private volatile Map<String, String> fields = new LinkedHashMap<>();
        private final Map<String, Map<String, Object>> docs = new LinkedHashMap<>();

        private Index(String name) {
            this.name = name;
        }
    }
}
