/*
 * A registry of named stats nodes, each holding a total leaf plus one leaf per key, with every
 * leaf published to JMX when first created. Nodes are shared by entry name alone in a static map.
 * A hit updates the total and, when a key is given, that key's leaf. The total's totalLast tracks
 * the sum of the keys' last values.
 */
package com.jaltenor.fabric.common.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class StatsNode {

    /**
     * This caps the key leaves per node; keys beyond it are neither stored nor published.
     */
    private static final int MAX_LEAVES = 10000;

    private static final ConcurrentMap<String, StatsNode> map = new ConcurrentHashMap<>();
    private static final StatsLeaf EMPTY_LEAF = new StatsLeaf();

    final StatsLeaf total = new StatsLeaf.Primary(this);
    final ConcurrentMap<String, StatsLeaf> leaves = new ConcurrentHashMap<>();
    final String entry;
    final Stats stats;

    private StatsNode(Stats stats, String entry) {
        this.stats = stats;
        this.entry = entry;
    }

    static StatsNode get(Stats stats) {
        return get(stats, stats.toString());
    }

    static StatsNode get(Stats stats, String entry) {
        // computeIfAbsent registers the total's MBean once per entry. A later call with another
        // Stats for the same entry gets the first node.
        return map.computeIfAbsent(entry, k -> {
            StatsNode n = new StatsNode(stats, entry);
            JmxPublisher.register(stats, entry, null, n.total);
            return n;
        });
    }

    static StatsNode getIfExists(String entry) {
        return map.get(entry);
    }

    static List<StatsNode> nodes() {
        return new ArrayList<>(map.values());
    }

    void hit(String key, long d) {
        hit(key, d, 1);
    }

    void hit(String key, long d, long c) {
        total.hit(d, c);
        if (key != null) {
            long was = leaf(key).hit(d, c);
            // Example: if key A's last hit was 5 and the new hit is 8, totalLast grows by 3.
            total.totalLast.addAndGet(d - was);
        }
    }

    StatsLeaf findLeaf(String key) {
        // EMPTY_LEAF is a shared marker for an absent key; leaf replaces it, so it is never hit.
        return key == null ? total : leaves.getOrDefault(key, EMPTY_LEAF);
    }

    private StatsLeaf leaf(String key) {
        StatsLeaf l = findLeaf(key);
        if (l == EMPTY_LEAF) {
            l = new StatsLeaf();
            if (leaves.size() >= MAX_LEAVES) {
                return l;   // won't be registered or referenced
            }
            // If two threads add the same key, the loser uses the winner's leaf, and only the
            // winner registers an MBean.
            StatsLeaf exist = leaves.putIfAbsent(key, l);
            if (exist == null) {
                JmxPublisher.register(stats, entry, key, l);
            } else {
                l = exist;
            }
        }
        return l;
    }

    void resetLeaves() {
        for (StatsLeaf leaf : leaves.values()) {
            leaf.reset();
        }
    }

    /**
     * A null key resets the total, and that also resets every key leaf. A key's last value leaves
     * totalLast with it.
     */
    void reset(String key) {
        long was = leaf(key).reset();
        if (key != null) {
            total.totalLast.addAndGet(-was);
        }
    }

}
