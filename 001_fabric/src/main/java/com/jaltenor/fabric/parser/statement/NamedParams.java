package com.jaltenor.fabric.parser.statement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A bag of name=value options (e.g. of LIST), with names matched without case. Readers remove what
 * they consume, so what is left over is unknown.
 */
public class NamedParams {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public NamedParams() {
    }

    public NamedParams(Map<String, ?> values) {
        this.values.putAll(values);
    }

    public NamedParams(NamedParams other) {
        this.values.putAll(other.values);
    }

    public boolean contains(String name) {
        return values.containsKey(name);
    }

    /**
     * Removes the value and returns it as text; null when absent.
     */
    public String removeString(String name) {
        Object v = values.remove(name);
        return v == null ? null : v.toString();
    }

    /**
     * The value without removing it; null when absent.
     */
    public Object get(String name) {
        return values.get(name);
    }

    public Object remove(String name) {
        return values.remove(name);
    }

    /**
     * The value as a list of strings, never null: the elements of an array or list value, or the
     * comma-separated parts of a text value, each trimmed.
     */
    public List<String> listOfStrings(String name) {
        return strings(values.get(name));
    }

    /**
     * A parameter value as a list of strings, never null: empty for null, the elements of an array
     * or list, or the comma-separated parts of a text value, each trimmed.
     */
    public static List<String> strings(Object v) {
        List<String> list = new ArrayList<>();
        if (v == null) {
            return list;
        }
        if (v instanceof Object[] a) {
            Arrays.stream(a).map(String::valueOf).forEach(list::add);
        } else if (v instanceof Collection<?> c) {
            c.stream().map(String::valueOf).forEach(list::add);
        } else {
            for (String s : v.toString().split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    public Collection<Object> values() {
        return values.values();
    }

    public Set<String> keys() {
        return values.keySet();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
