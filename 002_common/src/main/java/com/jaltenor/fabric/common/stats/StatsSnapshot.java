/*
 * Walks the registered stats nodes category by category and feeds every recorded value to a
 * callback, which renders the walk as plain text, HTML or JMX lookup lines. The private fetch
 * overloads fix the order. Each StatsCategory that has nodes gets one category call, and each of
 * its nodes gets one stats call. Then come the node total under a null key and its leaves sorted
 * by key; each gets a key call followed by one value call per type the stats declares. The public
 * as* methods each collect one full walk into a fresh StringBuilder, and only asHtml first runs
 * the one-time initAll pass.
 */
package com.jaltenor.fabric.common.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * A snapshot of {@link Stats} of a an fabric stats
 * <p>
 * <br/> - gather stats pages
 * <br/> - get output as txt and html
 * <br/> - iterate over stats
 */
public class StatsSnapshot {


    /**
     * Callbacks for one walk, called in output order; only value must be implemented, so writers
     * that need just the numbers can leave the other three hooks empty.
     */
    interface Traverse {
        default void category(StatsCategory category) {
        }

        default void stats(StatsCategory category, Stats stats, String entry) {
        }

        default void key(StatsCategory category, Stats stats, String entry, String key) {
        }

        /**
         * Receives one number; key is null for the node total and holds the leaf name otherwise.
         */
        void value(StatsCategory category, Stats stats, String entry, String key, StatsType type, long value);
    }

    /**
     * Write to an arbitrary output
     */
    public interface Write extends Traverse {
        /**
         * Receives each output fragment in order; fragments are pieces of a line rather than whole
         * lines, so implementations append them unchanged.
         */
        void out(String line);
    }

    /**
     * Output the snapshot content as text lines
     */
    public static abstract class WriteTextLines implements Write {
        @Override
        public void value(StatsCategory category, Stats stats, String entry, String key, StatsType type, long value) {
            // Emits one line per value and ignores the other hooks; a total count of 5 on entry x
            // in category C becomes "C > x > TOTAL > count=5".
            out(category.toString());
            out(" > ");
            out(entry);
            out(" > ");
            out(key == null ? "TOTAL" : key);
            out(" > ");
            out(type.toString());
            out("=");
            out(Long.toString(value));
            out("\n");
        }
    }

    /**
     * A CSS table, using callbacks to build it up.
     */
    public static abstract class WriteHTML implements Write {

        /**
         * Writes one div of the given class with one child div per cell, in argument order; every
         * cell must be non-null because toString is called on each.
         */
        void line(String clazz, Object... cells) {
            out("<div class=\"");
            out(clazz);
            out("\">");
            for (Object cell : cells) {
                out("<div>");
                out(cell.toString());
                out("</div>");
            }
            out("</div>\n");
        }

        @Override
        public void category(StatsCategory category) {
            line("category", category);
        }

        @Override
        public void stats(StatsCategory category, Stats stats, String entry) {
            line("stats",
                    entry,
                    stats.info);
        }

        @Override
        public void key(StatsCategory category, Stats stats, String entry, String key) {
            // A null key marks the node total, written as an empty stats-root row; leaf keys get a
            // stats-leaf row carrying the key.
            if (key == null) {
                line("stats-root");
            } else {
                line("stats-leaf", key);
            }
        }

        @Override
        public void value(StatsCategory category, Stats stats, String entry, String key, StatsType type, long value) {
            // Each value row has three cells: the type name, the formatted value, and the type
            // description with its unit.
            line(key == null ? "stats-root-value" : "stats-leaf-value",
                    type,
                    encode(stats, type, value),
                    description(type, stats));
        }

        private String description(StatsType type, Stats stats) {
            return type.info + units(stats, type);
        }

        /**
         * Only the types that encode formats with the stats' own unit get a bracketed unit name,
         * so the label matches the formatting.
         */
        private String units(Stats stats, StatsType type) {
            switch (type) {
                case average:
                case total:
                case totalLast:
                case last:
                    return " (" + stats.unit.toString() + ")";
                default:
                    return "";
            }
        }

        /**
         * Picks the formatter per type: value-like types use the stats' own unit, timestamp is
         * shown as a date and since as an elapsed time; count and any other type fall through to
         * the plain decimal at the end.
         */
        private Object encode(Stats stats, StatsType type, long value) {
            switch (type) {
                case average:
                case total:
                case totalLast:
                case last:
                    return stats.unit.toString(value);
                case timestamp:
                    return Unit.time.toString(value);
                case since:
                    return Unit.duration.toString(value);
            }
            return Long.toString(value);
        }
    }

    /**
     * Return the current snapshot in plain text
     */
    public static String asString() {
        StringBuilder sb = new StringBuilder();
        fetch(new WriteTextLines() {
            @Override
            public void out(String line) {
                sb.append(line);
            }
        });
        return sb.toString();
    }

    /**
     * Return the current snapshot in format usable for jmx
     */
    public static String asJmx() {
        StringBuilder sb = new StringBuilder();
        // A lambda can stand in for Traverse because value is its only abstract method. Each value
        // yields a label line, a comma, then a jmx item key naming category, stats and, for
        // leaves, key, with the type as the attribute.
        fetch((category, stats, entry, key, type, value) -> {
            sb.append("fabric/").append(category).append(" ").append(entry);
            if (key != null) {
                sb.append(" ").append(key);
            }
            sb.append(" ").append(type);
            sb.append(", ");
            sb.append("jmx[\"com.jaltenor.fabric:type=stats,category=");
            sb.append(category);
            sb.append(",stats=").append(entry);
            if (key != null) {
                sb.append(",key=").append(key);
            }
            sb.append("\",\"");
            sb.append(type);
            sb.append("\"]\n");
        });
        return sb.toString();
    }

    /**
     * return the current snapshot in HTML format
     */
    public static String asHtml() {
        // Runs before the walk so that every Stats value has been passed to StatsNode.get at least
        // once.
        initAll();
        StringBuilder sb = new StringBuilder();
        fetch(new WriteHTML() {
            @Override
            public void out(String line) {
                sb.append(line);
            }
        });
        return sb.toString();
    }

/// Implementation

    private static final AtomicBoolean once = new AtomicBoolean(true);

    /**
     * verify that all stats types are registered.
     */
    private static void initAll() {
        // getAndSet flips the flag atomically, so across all threads only the first caller runs
        // the loop and later calls return at once.
        if (once.getAndSet(false)) {
            for (Stats stats : Stats.values()) {
                StatsNode.get(stats);
            }
        }
    }

    private static void fetch(Traverse traverse) {
        List<StatsNode> nodes = StatsNode.nodes();
        for (StatsCategory category : StatsCategory.values()) {
            // Scans the full node list once per category, so output is grouped in StatsCategory
            // declaration order while nodes within a category keep the order returned by
            // StatsNode.nodes().
            List<StatsNode> cn = nodes.stream().filter(node -> node.stats.category == category).collect(Collectors.toList());
            if (!cn.isEmpty()) {
                traverse.category(category);
                fetch(cn, traverse);
            }
        }
    }

    private static void fetch(Collection<StatsNode> nodes, Traverse traverse) {
        for (StatsNode node : nodes) {
            traverse.stats(node.stats.category, node.stats, node.entry);
            fetch(node, traverse);
        }
    }


    private static void fetch(StatsNode node, Traverse traverse) {
        // The total goes first with a null key so writers can tell it from leaves; leaves are then
        // copied out and sorted by name so output order does not depend on the map's order.
        fetch(node, null, node.total, traverse);
        List<Map.Entry<String, StatsLeaf>> sort = new ArrayList<>(node.leaves.entrySet());
        sort.sort(Comparator.comparing(Map.Entry::getKey));
        for (Map.Entry<String, StatsLeaf> leaf : sort)
            fetch(node, leaf.getKey(), leaf.getValue(), traverse);
    }

    private static void fetch(StatsNode node, String key, StatsLeaf leaf, Traverse traverse) {
        traverse.key(node.stats.category, node.stats, node.entry, key);
        for (StatsType type : node.stats.types) {
            // totalLast is emitted only for the node total; leaves skip it even when the stats
            // lists that type.
            if (type != StatsType.totalLast || key == null) {
                traverse.value(node.stats.category, node.stats, node.entry, key, type, leaf.value(type));
            }
        }
    }
}
