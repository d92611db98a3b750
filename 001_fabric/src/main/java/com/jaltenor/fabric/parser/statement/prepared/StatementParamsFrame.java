package com.jaltenor.fabric.parser.statement.prepared;

import com.jaltenor.fabric.parser.statement.NamedParams;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * One group of bound command parameters, keyed by the constants of a {@link CommandDefinition} enum
 * in the order they were written. The getters take any definition's constant, so generic keys such as
 * {@link CommandDefinition.NAME_VALUE} can be read from the frames of every command.
 */
public class StatementParamsFrame<T> {

    private final Map<T, Object> values;

    public StatementParamsFrame(Map<T, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /**
     * The value as text, or null when absent.
     */
    public String string(CommandDefinition key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    /**
     * The value as bound, or null when absent.
     */
    @SuppressWarnings("unchecked")
    public <V> V object(CommandDefinition key) {
        return (V) values.get(key);
    }

    /**
     * The value as a number; 0 when absent.
     */
    public long integer(CommandDefinition key) {
        Object v = values.get(key);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number n) {
            return n.longValue();
        }
        return Long.parseLong(v.toString().trim());
    }

    /**
     * The value as a flag; false when absent.
     */
    public boolean bool(CommandDefinition key) {
        Object v = values.get(key);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        return Boolean.parseBoolean(v.toString().trim());
    }

    /**
     * The value as an array: a list value is turned into an array and a single value into a
     * one-element array; null when absent.
     */
    public Object[] array(CommandDefinition key) {
        Object v = values.get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof Object[] a) {
            return a;
        }
        if (v instanceof Collection<?> c) {
            return c.toArray();
        }
        return new Object[]{v};
    }

    /**
     * The value as a list of strings, never null: empty when absent, the elements of an array or
     * list value, or the comma-separated parts of a text value, each trimmed.
     */
    public List<String> listOfStrings(CommandDefinition key) {
        return NamedParams.strings(values.get(key));
    }

    /**
     * A copy of the named parameters under the key, so callers may remove entries; empty when
     * absent.
     */
    public NamedParams namedParams(CommandDefinition key) {
        Object v = values.get(key);
        return v instanceof NamedParams np ? new NamedParams(np) : new NamedParams();
    }

    public boolean contains(CommandDefinition key) {
        return values.containsKey(key);
    }

    public int size() {
        return values.size();
    }

    /**
     * The entries in the order they were written.
     */
    public Stream<Map.Entry<T, Object>> stream() {
        return values.entrySet().stream();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
