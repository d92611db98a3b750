/*
 * Read-only Map whose subclasses supply only keySet and get; size, lookups, the value and entry
 * views, equality, hashing and text are computed from those two on each call, with nothing cached.
 * The nested row types back a map with a value array, indexed through a name-to-position map that
 * keyMap builds and that many rows can share. MutableRow writes into that array until a change
 * needs a new key or a removal, then copies itself into a private LinkedHashMap and serves
 * everything from it.
 */
package com.jaltenor.fabric.common;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

public abstract class VirtualMap<K, V> implements Map<K, V> {

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public int size() {
        return keySet().size();
    }

    @Override
    public boolean containsValue(Object value) {
        return values().stream().anyMatch(v -> Util.eq(value, v));
    }

    @Override
    public boolean containsKey(Object key) {
        return keySet().contains(key);
    }

    private static RuntimeException readOnly() {
        return new UnsupportedOperationException("Virtual map is readonly");
    }

    @Override
    public V put(K key, V value) {
        throw readOnly();
    }

    @Override
    public V remove(Object key) {
        throw readOnly();
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // Routes each entry through put, so here an empty argument does nothing and any other
        // throws on its first entry, while subclasses that override put, such as MutableRow,
        // accept it.
        m.forEach(this::put);
    }

    @Override
    public void clear() {
        throw readOnly();
    }

    /**
     * Values view in keySet order that calls get for each key while iterating; its iterator offers
     * no remove.
     */
    private class ValueCollection extends AbstractCollection<V> {

        @Override
        public int size() {
            return keySet().size();
        }

        @Override
        public Iterator<V> iterator() {
            Iterator<K> i = keySet().iterator();
            return new Iterator<V>() {
                @Override
                public boolean hasNext() {
                    return i.hasNext();
                }

                @Override
                public V next() {
                    return get(i.next());
                }
            };
        }
    }

    @Override
    public Collection<V> values() {
        return new ValueCollection();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new EntrySet();
    }

    /**
     * Entries are built on the fly: each holds only its key, reads the value through get on every
     * getValue, and setValue goes through put, which throws unless a subclass supports writes.
     */
    private class EntrySet extends AbstractCollection<Entry<K, V>> implements Set<Entry<K, V>> {

        @Override
        public int size() {
            return keySet().size();
        }

        @Override
        public Iterator<Entry<K, V>> iterator() {
            Iterator<K> i = keySet().iterator();
            return new Iterator<Entry<K, V>>() {
                @Override
                public boolean hasNext() {
                    return i.hasNext();
                }

                @Override
                public Entry<K, V> next() {
                    final K k = i.next();
                    return new Entry<K, V>() {
                        @Override
                        public K getKey() {
                            return k;
                        }

                        @Override
                        public V getValue() {
                            return get(k);
                        }

                        @Override
                        public V setValue(V value) {
                            return put(k, value);
                        }
                    };
                }
            };
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Map)) {
            return false;
        }
        Map<?, ?> m = (Map<?, ?>) o;
        if (m.size() != size()) {
            return false;
        }
        for (Entry<K, V> e : entrySet()) {
            // The containsKey check tells an absent key apart from one mapped to null, which get
            // alone cannot.
            if (!m.containsKey(e.getKey()) || !Util.eq(e.getValue(), m.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Entry<K, V> e : entrySet()) {
            // The Map contract's sum of key-hash XOR value-hash, so this hashes like any other map
            // with equal contents.
            h += Objects.hashCode(e.getKey()) ^ Objects.hashCode(e.getValue());
        }
        return h;
    }

    @Override
    public String toString() {
        // Renders as "[a=1,b=2]", with square brackets and no spaces.
        return "[" + keySet().stream().map(k -> k + "=" + get(k)).collect(Collectors.joining(",")) + "]";
    }

    /**
     * Fixed-column row: keys maps each column name to an index, and columnAt returns the value at
     * that index.
     */
    public static abstract class VirtualRow<K, V> extends VirtualMap<K, V> {

        protected final Map<K, Integer> keys;

        public VirtualRow(Map<K, Integer> keys) {
            // Kept by reference, not copied, so rows built from one keyMap result share it and see
            // any later change to it.
            this.keys = keys;
        }

        protected abstract V columnAt(int index);

        protected int pos(Object key) {
            // A numeric key is tried first as an index in [0, size()); with names a and b, get(1)
            // returns column b, while get(5) falls back to a name lookup and gives -1 unless 5 is
            // itself a key.
            if (key instanceof Number) {
                int index = ((Number) key).intValue();
                if (index >= 0 && index < size()) {
                    return index;
                }
            }
            Integer position = keys.get(key);
            return position == null ? -1 : position;
        }

        @Override
        public V get(Object key) {
            int pos = pos(key);
            return pos < 0 ? null : columnAt(pos);
        }

        @Override
        public boolean containsKey(Object key) {
            // An in-range numeric key counts as present even though keySet holds only names.
            return (key instanceof Number && pos(key) >= 0) || super.containsKey(key);
        }

        @Override
        public Set<K> keySet() {
            return keys.keySet();
        }
    }

    public static class Row<K, V> extends VirtualRow<K, V> {
        /**
         * The caller's array, kept by reference; its length may differ from the number of keys.
         */
        protected final V[] values;

        public Row(V[] values, Map<K, Integer> keys) {
            super(keys);
            this.values = values;
        }

        @Override
        public Collection<V> values() {
            return new AbstractCollection<V>() {
                @Override
                public Iterator<V> iterator() {
                    return new ArrayIterator<>(values);
                }

                @Override
                public int size() {
                    return values.length;
                }

                @Override
                public Object[] toArray() {
                    // Hands out the backing array itself, so writes to the returned array change
                    // the row.
                    return values;
                }
            };
        }

        @Override
        public void forEach(BiConsumer<? super K, ? super V> action) {
            keys.forEach((k, i) -> action.accept(k, values[i]));
        }

        @Override
        protected V columnAt(int i) {
            return i >= 0 && i < values.length ? values[i] : null;
        }
    }


    /**
     * Once expanded is set, every read and write goes to it and the value array is no longer
     * updated.
     */
    public static class MutableRow<K, V> extends Row<K, V> {

        private Map<K, V> expanded;

        // Same methods over non-null expanded field

        @Override
        public boolean isEmpty() {
            return expanded != null ? expanded.isEmpty() : super.isEmpty();
        }

        @Override
        public int size() {
            return expanded != null ? expanded.size() : super.size();
        }

        @Override
        public boolean containsValue(Object value) {
            return expanded != null ? expanded.containsValue(value) : super.containsValue(value);
        }

        @Override
        public boolean containsKey(Object key) {
            return expanded != null ? expanded.containsKey(key) : super.containsKey(key);
        }

        @Override
        public Collection<V> values() {
            return expanded != null ? expanded.values() : super.values();
        }

        @Override
        public Set<Entry<K, V>> entrySet() {
            return expanded != null ? expanded.entrySet() : super.entrySet();
        }

        @Override
        public void forEach(BiConsumer<? super K, ? super V> action) {
            if (expanded != null) {
                expanded.forEach(action);
            } else {
                super.forEach(action);
            }
        }

        @Override
        public Set<K> keySet() {
            return expanded != null ? expanded.keySet() : super.keySet();
        }

        @Override
        public V get(Object key) {
            return expanded != null ? expanded.get(key) : super.get(key);
        }

        @Override
        public String toString() {
            return expanded != null ? expanded.toString() : super.toString();
        }

        public MutableRow(V[] values, Map<K, Integer> keys) {
            super(values, keys);
        }

        @Override
        public void clear() {
            if (expanded == null) {
                // Clearing needs no copy: an empty map replaces the array view.
                expanded = new LinkedHashMap<>();
            } else {
                expanded.clear();
            }
        }

        @Override
        public V remove(Object key) {
            if (expanded == null) {
                // The copy is read from the array view because expanded is assigned only after the
                // LinkedHashMap constructor returns.
                expanded = new LinkedHashMap<>(this);
            }
            return expanded.remove(key);
        }

        @Override
        public V put(K key, V value) {
            if (expanded != null) {
                return expanded.put(key, value);
            }
            // A known name or in-range index overwrites its slot and returns the old value; with
            // keys a=0 and b=1, put("b", x) stores x in values[1].
            int pos = pos(key);
            if (pos >= 0) {
                V v = values[pos];
                values[pos] = value;
                return v;
            } else {
                // An unknown key forces expansion: a and b are copied, then the new key follows
                // them in insertion order.
                expanded = new LinkedHashMap<>(this);
                return expanded.put(key, value);
            }
        }
    }

    public static Map<String, Integer> keyMap(Iterable<String> k) {
        return keyMap(k, new LinkedHashMap<>());
    }

    public static Map<String, Integer> keyMap(Iterable<String> k, Map<String, Integer> m) {
        m = m != null ? m : new LinkedHashMap<>();
        int i = 0;
        // Each string gets its position in the iterable; putIfAbsent keeps a duplicate's first
        // index while the counter still advances, so ["a","b","a","c"] gives a=0, b=1, c=3 and
        // leaves index 2 unnamed. Entries already in a supplied map are kept.
        for (String key : k) {
            m.putIfAbsent(key, i++);
        }
        return m;
    }
}
