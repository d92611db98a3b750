package com.jaltenor.fabric.fabricdb.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Orders tables so that every table comes after the tables its foreign keys reference (roots first).
 */
public final class TopologySorter {

    private TopologySorter() {
    }

    /**
     * Parents before children, otherwise in input order. Names match ignoring case; references to tables
     * not given and to the table itself are ignored; tables left in a cycle follow in input order.
     */
    public static Table[] sortByDependencies(Table[] tables) {
        Map<String, Table> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Table t : tables) {
            byName.putIfAbsent(t.name(), t);
        }
        Map<Table, Set<String>> pending = new LinkedHashMap<>();
        for (Table t : tables) {
            Set<String> parents = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (FKConstraint fk : t.fks) {
                if (byName.containsKey(fk.parentTable) && !fk.parentTable.equalsIgnoreCase(t.name())) {
                    parents.add(fk.parentTable);
                }
            }
            pending.put(t, parents);
        }
        List<Table> sorted = new ArrayList<>();
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (var it = pending.entrySet().iterator(); it.hasNext(); ) {
                var e = it.next();
                if (e.getValue().isEmpty()) {
                    sorted.add(e.getKey());
                    it.remove();
                    pending.values().forEach(p -> p.remove(e.getKey().name()));
                    progress = true;
                    break;
                }
            }
        }
        sorted.addAll(pending.keySet());
        return sorted.toArray(Table[]::new);
    }
}
