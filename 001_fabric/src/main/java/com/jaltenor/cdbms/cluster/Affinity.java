package com.jaltenor.cdbms.cluster;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A node affinity: the set of entries (data-centre names, node ids, logical ids) a job or a
 * command is bound to, written as a comma-separated list such as "a,dc1". Entries are trimmed and
 * blank entries dropped, so null and "" give an empty affinity, which means any node.
 */
public class Affinity {
    private final Set<String> entries = new LinkedHashSet<>();

    public Affinity() {
    }

    /**
     * Parses a comma-separated affinity; null or blank text gives an empty affinity.
     */
    public static Affinity from(String affinity) {
        Affinity a = new Affinity();
        a.add(affinity);
        return a;
    }

    /**
     * Adds the entries of a comma-separated list; null or blank text adds nothing.
     */
    public void add(String affinity) {
        if (affinity == null) {
            return;
        }
        Arrays.stream(affinity.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(entries::add);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Affinity && entries.equals(((Affinity) o).entries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entries);
    }

    /**
     * The entries joined with ",", or "" when empty.
     */
    @Override
    public String toString() {
        return String.join(",", entries);
    }
}
