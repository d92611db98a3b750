/*
 * Records user-named counters and durations under the customStats stat, with one stats node per
 * entry name. Both count and the Stopwatch returned by duration end in hit, which rejects the
 * names of built-in Stats constants.
 */
package com.jaltenor.fabric.common.stats;

import com.jaltenor.fabric.common.Time;

import java.util.Set;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CustomStats {

    private static Set<String> reservedEntries;

    private CustomStats() {
    }

    public static void count(String entry, String key, long value) {
        hit(entry, key, value);
    }

    public static Stopwatch duration(String entry, String key) {
        LongSupplier l = Time.stopWatch();
        // Closing the stopwatch, for example at the end of try-with-resources, records the time
        // since duration was called. Closing it twice records twice.
        return () -> CustomStats.hit(entry, key, l.getAsLong());
    }

    public static void reset(String entry, String key) {
        StatsNode node = StatsNode.getIfExists(entry);
        if (node != null) {
            node.reset(key);
        }
    }

    private static void hit(String entry, String key, long value) {
        if (reservedEntries == null) {
            // Built-in nodes use their Stats name as the node key, and nodes are shared by entry
            // name alone. This check keeps custom entries off the built-in nodes.
            reservedEntries = Stream.of(Stats.values()).map(Enum::toString).collect(Collectors.toSet());
        }
        if (reservedEntries.contains(entry)) {
            throw new IllegalArgumentException(entry + " is a reserved keyword");
        }
        StatsNode.get(Stats.customStats, entry).hit(key, value);
    }

    public interface Stopwatch extends AutoCloseable {
        @Override
        void close();
    }

}
