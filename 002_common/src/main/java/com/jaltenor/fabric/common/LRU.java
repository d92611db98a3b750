/*
 * Exposes a Guava Cache with a maximum entry count as a Map, evicting the least recently used
 * entries when the limit is exceeded. The limit comes from an IntSupplier that is re-read on size,
 * put, putIfAbsent, putAll and remove. When the limit changes, a new cache with the new limit is
 * built and the old entries are copied into it. Eviction callbacks run from the cache's removal
 * listener, and reads go straight to whichever cache is current.
 */
package com.jaltenor.fabric.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;

public class LRU<K, V> implements Map<K, V> {
    /**
     * The limit the current cache was built with, compared against the supplier to detect changes.
     */
    private transient int size;
    private final IntSupplier sizeChecker;
    private Cache<K, V> cache;
    private final Runnable firstSizeExceeded;
    private final BiConsumer<K, V> onEviction;
    /**
     * Starts true and is cleared by the first size eviction, so firstSizeExceeded runs at most
     * once per LRU, even across cache rebuilds.
     */
    private final AtomicBoolean firstSizeExceededOnce = new AtomicBoolean(true);

    private LRU(IntSupplier maxSize, Runnable firstSizeExceeded, BiConsumer<K, V> onEviction) {
        size = maxSize.getAsInt();
        sizeChecker = maxSize;
        this.firstSizeExceeded = firstSizeExceeded;
        this.onEviction = onEviction;
        cache = createCache();
    }

    private Cache<K, V> createCache() {
        return CacheBuilder.newBuilder().<K,V>removalListener(removalNotification -> {
            // Every cause except EXPLICIT reaches onEviction, which in Guava includes size
            // evictions and a value replaced by put. remove and clear are explicit removals and do
            // not call it.
            if (onEviction != null && removalNotification.getCause() != RemovalCause.EXPLICIT) {
                onEviction.accept(removalNotification.getKey(), removalNotification.getValue());
            }
            if (firstSizeExceeded != null && removalNotification.getCause() == RemovalCause.SIZE && firstSizeExceededOnce.getAndSet(false)) {
                firstSizeExceeded.run();
            }
        }).maximumSize(size).build();
    }

    @Override
    public String toString() {
        return cache.asMap().toString();
    }

    private void checkSize() {
        int newSize = sizeChecker.getAsInt();
        if (size != newSize) {
            synchronized (this) {
                // The supplier is re-read under the lock so that only one thread rebuilds for a
                // given change. If the limit shrank, copying into the new cache can itself evict
                // entries and fire the listener.
                if (size != sizeChecker.getAsInt()) {
                    size = newSize;
                    Cache<K, V> old = cache;
                    cache = createCache();
                    cache.putAll(old.asMap());
                }
            }
        }
    }

    public static <K, V> Map<K, V> create(int maxSize) {
        return create(maxSize, () -> { });
    }

    public static <K, V> Map<K, V> create(int maxSize, Runnable firstSizeExceeded) {
        // A fixed limit becomes a constant supplier, so checkSize never rebuilds, and the eviction
        // callback does nothing.
        return create(() -> maxSize, firstSizeExceeded, (k,v)->{});
    }

    public static <K, V> Map<K, V> create(IntSupplier maxSize, Runnable firstSizeExceeded, BiConsumer<K, V> onEviction) {
        return new LRU<>(maxSize, firstSizeExceeded, onEviction);
    }

    @Override
    public int size() {
        checkSize();
        return (int) cache.size();
    }

    @Override
    public boolean isEmpty() {
        return cache.size() == 0L;
    }

    @Override
    public boolean containsKey(Object key) {
        // getIfPresent counts as an access, so containsKey also refreshes the key's recency. A
        // Guava cache cannot hold null values, so a null result means the key is absent.
        return cache.getIfPresent(key) != null;
    }

    @Override
    public boolean containsValue(Object value) {
        return cache.asMap().containsValue(value);
    }

    @Override
    public V get(Object key) {
        return cache.getIfPresent(key);
    }

    @Override
    public V put(K key, V value) {
        checkSize();
        return cache.asMap().put(key, value);
    }

    @Override
    public V remove(Object key) {
        checkSize();
        return cache.asMap().remove(key);
    }

    @Override
    public V putIfAbsent(K key, V value) {
        checkSize();
        return cache.asMap().putIfAbsent(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        checkSize();
        cache.putAll(m);
    }

    @Override
    public void clear() {
        cache.invalidateAll();
    }

    @Override
    public Set<K> keySet() {
        return cache.asMap().keySet();
    }

    @Override
    public Collection<V> values() {
        return cache.asMap().values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return cache.asMap().entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return cache.asMap().equals(o);
    }

    @Override
    public int hashCode() {
        return cache.asMap().hashCode();
    }
}
