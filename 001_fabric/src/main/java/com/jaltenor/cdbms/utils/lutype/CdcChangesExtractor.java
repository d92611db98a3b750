/*
 * Diffs the change-data-capture indexes of two versions of an LU type. For every CDC type found in
 * either version, columns builds a table-to-columns map per version, getChanges compares the table
 * sets and columnChanges compares each table's columns by type and by mapping set. Only
 * differences are kept, and every map is a TreeMap, so results come out sorted by name.
 */
package com.jaltenor.cdbms.utils.lutype;

import com.jaltenor.cdbms.lut.CdcColumn;
import com.jaltenor.cdbms.lut.LUType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The change-data-capture changes between two versions of an LU type: per CDC type, the tables
 * added, removed or updated, and per table the columns and mappings that changed.
 */
public class CdcChangesExtractor {

    private final LUTypeCompareResult comparison;

    public CdcChangesExtractor(LUTypeCompareResult comparison) {
        this.comparison = comparison;
    }

    public boolean isChanged() {
        // Recomputes the whole comparison on each call; nothing is cached.
        return !getChanges().isEmpty();
    }

    /** CDC type to the changed tables of that type, by table name. */
    public Map<String, Map<String, CdcTableChange>> getChanges() {
        Map<String, Map<String, CdcTableChange>> changes = new TreeMap<>();
        // The union of both versions' types, so a type present in only one version is still
        // compared.
        Set<String> types = new TreeSet<>(cdcTypes(comparison.getPrevious()));
        types.addAll(cdcTypes(comparison.getCurrent()));
        for (String type : types) {
            Map<String, Map<String, CdcColumn>> before = columns(comparison.getPrevious(), type);
            Map<String, Map<String, CdcColumn>> after = columns(comparison.getCurrent(), type);
            Map<String, CdcTableChange> tables = new TreeMap<>();
            Set<String> names = new TreeSet<>(before.keySet());
            names.addAll(after.keySet());
            for (String table : names) {
                Map<String, CdcColumn> b = before.getOrDefault(table, Map.of());
                Map<String, CdcColumn> a = after.getOrDefault(table, Map.of());
                List<CdcColumnChange> cols = columnChanges(b, a);
                // A table missing from the previous version is ADDED, one missing from the current
                // version is REMOVED, else UPDATED; for an added table every column then comes out
                // ADDED against an empty map.
                ChangeType change = !before.containsKey(table) ? ChangeType.ADDED : !after.containsKey(table) ? ChangeType.REMOVED : ChangeType.UPDATED;
                // Added and removed tables are always kept; an updated one only when at least one
                // of its columns changed.
                if (change != ChangeType.UPDATED || !cols.isEmpty()) {
                    tables.put(table, new CdcTableChange(table, change, cols));
                }
            }
            // Types with no changed table are left out, so an empty result means nothing changed.
            if (!tables.isEmpty()) {
                changes.put(type, tables);
            }
        }
        return changes;
    }

    private static List<CdcColumnChange> columnChanges(Map<String, CdcColumn> before, Map<String, CdcColumn> after) {
        List<CdcColumnChange> list = new ArrayList<>();
        Set<String> names = new TreeSet<>(before.keySet());
        names.addAll(after.keySet());
        for (String name : names) {
            CdcColumn b = before.get(name);
            CdcColumn a = after.get(name);
            Map<String, ChangeType> mappings = new TreeMap<>();
            // A missing column counts as having no mappings: before {a, b} and after {b, c} yield
            // a REMOVED and c ADDED, and a newly added column lists all its mappings as ADDED.
            Set<String> bm = b == null ? Set.of() : b.getMappings();
            Set<String> am = a == null ? Set.of() : a.getMappings();
            bm.stream().filter(m -> !am.contains(m)).forEach(m -> mappings.put(m, ChangeType.REMOVED));
            am.stream().filter(m -> !bm.contains(m)).forEach(m -> mappings.put(m, ChangeType.ADDED));
            // The reported type is the current one, or the previous one for a removed column.
            String type = (a != null ? a : b).getFabricColumn().columnType;
            // Compares the current type with the previous one; only possible when the column
            // exists in both versions.
            boolean typeChanged = a != null && b != null && !Objects.equals(type, b.getFabricColumn().columnType);
            ChangeType change = b == null ? ChangeType.ADDED : a == null ? ChangeType.REMOVED : ChangeType.UPDATED;
            // An updated column is reported only if its type or its mappings changed.
            if (change != ChangeType.UPDATED || typeChanged || !mappings.isEmpty()) {
                list.add(new CdcColumnChange(name, type, change, mappings, b));
            }
        }
        return list;
    }

    private static Set<String> cdcTypes(LUType lu) {
        Set<String> types = new TreeSet<>();
        // A null LU type gives no types, so with no previous version everything is reported ADDED.
        if (lu != null) {
            lu.ludbObjects.values().forEach(o -> types.addAll(o.dataChangeIndexes.keySet()));
        }
        return types;
    }

    /** Table to its columns indexed for the CDC type. */
    private static Map<String, Map<String, CdcColumn>> columns(LUType lu, String type) {
        Map<String, Map<String, CdcColumn>> tables = new TreeMap<>();
        if (lu != null) {
            lu.ludbObjects.values().stream().filter(o -> o.isCdc(type)).forEach(o -> {
                // Tables are keyed by LU object name and columns by Fabric column name; a later
                // column with the same name replaces an earlier one.
                Map<String, CdcColumn> cols = tables.computeIfAbsent(o.ludbObjectName, k -> new TreeMap<>());
                o.dataChangeIndexes.get(type).forEach(c -> cols.put(c.getFabricColumn().name, c));
            });
        }
        return tables;
    }

    /** How a table, column or mapping changed. */
    public enum ChangeType {
        ADDED, REMOVED, UPDATED
    }

    /** A changed table. */
    public static class CdcTableChange {
        private final String name;
        private final ChangeType changeType;
        private final List<CdcColumnChange> columnChanges;

        public CdcTableChange(String name, ChangeType changeType, List<CdcColumnChange> columnChanges) {
            this.name = name;
            this.changeType = changeType;
            this.columnChanges = columnChanges;
        }

        public String getName() {
            return name;
        }

        public ChangeType getChangeType() {
            return changeType;
        }

        public List<CdcColumnChange> getColumnChanges() {
            return columnChanges;
        }
    }

    /** A changed column of a table. */
    public static class CdcColumnChange {
        private final String name;
        private final String type;
        private final ChangeType changeType;
        private final Map<String, ChangeType> mappingChanges;
        private final CdcColumn prevColumn;

        public CdcColumnChange(String name, String type, ChangeType changeType, Map<String, ChangeType> mappingChanges, CdcColumn prevColumn) {
            this.name = name;
            this.type = type;
            this.changeType = changeType;
            this.mappingChanges = mappingChanges;
            this.prevColumn = prevColumn;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public ChangeType getChangeType() {
            return changeType;
        }

        /** CDC mapping to how it changed. */
        public Map<String, ChangeType> getMappingChanges() {
            return mappingChanges;
        }

        /** The column before the change, or null for an added column. */
        public CdcColumn prevColumn() {
            return prevColumn;
        }
    }
}
