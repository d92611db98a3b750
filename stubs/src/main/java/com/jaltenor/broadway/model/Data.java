// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.model;

import com.jaltenor.fabric.common.ParamConvertor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * An ordered bag of named values passed into and out of actors and flows. The typed getters
 * convert with {@link ParamConvertor}: an absent string is "", an absent number 0, an absent
 * boolean false, and a single value read as an iterable is a one-element list.
 */
public class Data {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public static Data create() {
        return new Data();
    }

    /**
     * Builds a Data from alternating keys and values.
     */
    public static Data from(Object... keyValuePairs) {
        Data data = new Data();
        data.putPairs(keyValuePairs, 0);
        return data;
    }

    public Object get(String key) {
        return fields.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T object(String key) {
        return (T) fields.get(key);
    }

    public String string(String key) {
        return ParamConvertor.toString(fields.get(key));
    }

    public long integer(String key) {
        return ParamConvertor.toInteger(fields.get(key));
    }

    public boolean bool(String key) {
        return ParamConvertor.toBool(fields.get(key));
    }

    @SuppressWarnings("unchecked")
    public <T> Iterable<T> iterable(String key) {
        return (Iterable<T>) ParamConvertor.toIterable(fields.get(key));
    }

    public <T> Iterable<T> iterableOf(String key, Function<Object, T> convert) {
        return ParamConvertor.toIterableOf(fields.get(key), convert);
    }

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> map(String key) {
        return (Map<K, V>) ParamConvertor.toMap(fields.get(key));
    }

    /**
     * The live field map: changes to it change this Data.
     */
    public Map<String, Object> fields() {
        return fields;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    /**
     * Puts the first pair, then the alternating keys and values of more.
     */
    public void put(String key, Object value, Object... more) {
        fields.put(key, value);
        putPairs(more, 0);
    }

    public Object remove(String key) {
        return fields.remove(key);
    }

    public void forEach(BiConsumer<String, Object> action) {
        fields.forEach(action);
    }

    @Override
    public String toString() {
        return fields.toString();
    }

    private void putPairs(Object[] pairs, int from) {
        if (pairs == null) return;
        if ((pairs.length - from) % 2 != 0) {
            throw new IllegalArgumentException("Key/value pairs expected, got " + (pairs.length - from) + " values");
        }
        for (int i = from; i < pairs.length; i += 2) {
            fields.put(ParamConvertor.toString(pairs[i]), pairs[i + 1]);
        }
    }
}
