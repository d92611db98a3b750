package com.jaltenor.cdbms.shared.scope;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The scope of a Fabric session: options and values set on it, keyed case-insensitively
 * ("sync" and "SYNC" are one key). Values are mostly strings from SET, but any object may be
 * kept. Option defaults are not applied here: an unset key reads as null.
 */
public class FabricSessionScope implements SessionScope {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public FabricSessionScope() {
    }

    /**
     * A null value removes the key.
     */
    public synchronized void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public synchronized String string(String key) {
        Object v = values.get(key);
        return v == null ? null : String.valueOf(v);
    }

    /**
     * True for Boolean.TRUE and for the text "true" in any case; false when unset.
     */
    public synchronized boolean bool(String key) {
        Object v = values.get(key);
        if (v instanceof Boolean b) return b;
        return v != null && Boolean.parseBoolean(String.valueOf(v).trim());
    }

    /**
     * True when the key is explicitly switched off: Boolean.FALSE, or the text "false" or "off".
     */
    public synchronized boolean disabled(String key) {
        Object v = values.get(key);
        if (v instanceof Boolean b) return !b;
        if (v == null) return false;
        String s = String.valueOf(v).trim();
        return "false".equalsIgnoreCase(s) || "off".equalsIgnoreCase(s);
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }

    public synchronized void clear() {
        values.clear();
    }

    /**
     * The value cast to the type, or null when unset.
     */
    public synchronized <T> T object(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    /**
     * A map kept in the scope under the key, created empty on first use; changes to it stay in
     * the scope.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> Map<String, T> map(String key, Class<T> valueType) {
        return (Map<String, T>) values.computeIfAbsent(key, k -> new ConcurrentHashMap<String, T>());
    }

    /**
     * A read-only copy of all entries, keyed case-insensitively.
     */
    public synchronized Map<String, Object> map() {
        Map<String, Object> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(values);
        return Collections.unmodifiableMap(copy);
    }

    /**
     * A copy of all entries as they are now.
     */
    public synchronized Map<String, Object> current() {
        return new LinkedHashMap<>(values);
    }
}
