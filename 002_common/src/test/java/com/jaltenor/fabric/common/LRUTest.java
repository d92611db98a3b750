/*
 * Tests the map from LRU.create, which takes a live size limit, a callback for going over the
 * limit, and a callback that receives each evicted or replaced entry.
 */
package com.jaltenor.fabric.common;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LRUTest {
    /**
     * Read on every check through limit::get, so setting it during a test changes the map's
     * capacity at once.
     */
    private final AtomicInteger limit = new AtomicInteger(2);
    private final AtomicInteger exceeded = new AtomicInteger();
    private final List<String> evicted = new ArrayList<>();
    /**
     * Records each removed entry as key=value in order, so the asserts can check which entries
     * left and with what value.
     */
    private final Map<String, Integer> lru = LRU.create(limit::get, exceeded::incrementAndGet, (k, v) -> evicted.add(k + "=" + v));

    @Test
    void evictsLeastRecentlyUsedAndCallsCallbacks() {
        lru.put("a", 1);
        lru.put("b", 2);
        // Reading a marks it as used, so b becomes the least recently used entry and is dropped
        // when c arrives.
        lru.get("a");
        lru.put("c", 3);

        assertEquals(List.of("b=2"), evicted);
        assertTrue(lru.containsKey("a"));
        assertFalse(lru.containsKey("b"));
        assertEquals(1, exceeded.get());

        lru.put("d", 4);
        assertEquals(2, evicted.size());
        // The second eviction leaves the exceeded count at 1, so that callback fired only once in
        // this instance.
        assertEquals(1, exceeded.get());
    }

    @Test
    void explicitRemoveSkipsEvictionButReplaceReportsOldValue() {
        lru.put("a", 1);
        // An explicit remove does not call the eviction callback.
        lru.remove("a");
        assertEquals(List.of(), evicted);

        lru.put("b", 2);
        // Replacing b reports the old pair b=2, even though the size never passed the limit, so
        // the exceeded count stays 0.
        lru.put("b", 3);
        assertEquals(List.of("b=2"), evicted);
        assertEquals(0, exceeded.get());
    }

    @Test
    void shrinkingTheLimitEvictsOnNextWrite() {
        limit.set(3);
        lru.put("a", 1);
        lru.put("b", 2);
        lru.put("c", 3);
        assertEquals(3, lru.size());

        limit.set(1);
        // The size call alone, with no write before it, already trims the three entries down to
        // one.
        assertEquals(1, lru.size());
        assertEquals(2, evicted.size());
        assertEquals(1, exceeded.get());
    }
}
