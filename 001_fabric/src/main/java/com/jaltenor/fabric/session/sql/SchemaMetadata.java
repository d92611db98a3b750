package com.jaltenor.fabric.session.sql;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.session.Fabric;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process-wide registry of the deployed schemas: their definitions, which schemas hold each
 * table, which tables hold each column, and the CDC types and tables of each LU.
 */
public class SchemaMetadata {
    private static final SchemaMetadata INSTANCE = new SchemaMetadata();

    /** Table (lower case) to the schemas holding it; column (lower case) to its table owners. */
    private final Map<String, Set<String>> tables = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> columns = new ConcurrentHashMap<>();
    private final Map<String, Schema> schemas = new ConcurrentHashMap<>();

    private SchemaMetadata() {
    }

    public static SchemaMetadata instance() {
        return INSTANCE;
    }

    /**
     * Records that the schema holds the table.
     */
    public void add(String table, String schema) {
        tables.computeIfAbsent(table.toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(schema);
    }

    /**
     * Records that the table owner (the table, or schema.table for reference schemas) holds the
     * column.
     */
    public void addColumn(String column, String tableOwner) {
        columns.computeIfAbsent(column.toLowerCase(), k -> ConcurrentHashMap.newKeySet()).add(tableOwner);
    }

    public void addSchema(String name, Schema schema) {
        schemas.put(name, schema);
    }

    public void removeSchema(String name) {
        removeSchemaTables(name);
        schemas.remove(name);
    }

    /**
     * Removes the table records of the schema but keeps the schema.
     */
    public void removeSchemaTables(String name) {
        Schema schema = schemas.get(name);
        if (schema == null) {
            return;
        }
        for (var table : schema.tables) {
            removeTable(table.name, name);
            for (var column : table.columns) {
                Set<String> owners = columns.get(column.name.toLowerCase());
                if (owners != null) {
                    if (!heldElsewhere(name, table.name, column.name)) {
                        owners.remove(table.name);
                    }
                    owners.remove(name + "." + table.name);
                }
            }
        }
        tables.values().removeIf(Set::isEmpty);
        columns.values().removeIf(Set::isEmpty);
    }

    private boolean heldElsewhere(String schemaName, String table, String column) {
        for (var e : schemas.entrySet()) {
            if (e.getKey().equals(schemaName)) {
                continue;
            }
            for (var t : e.getValue().tables) {
                if (t.name.equalsIgnoreCase(table)) {
                    for (var c : t.columns) {
                        if (c.name.equalsIgnoreCase(column)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void removeTable(String table, String schema) {
        Set<String> s = tables.get(table.toLowerCase());
        if (s != null) {
            s.remove(schema);
        }
    }

    /**
     * The schemas that hold the table, as a new mutable set.
     */
    public Set<String> tableSchemas(String table) {
        return new HashSet<>(tables.getOrDefault(table.toLowerCase(), Set.of()));
    }

    /**
     * The table owners that hold the column, as a new set.
     */
    public Set<String> columnTables(String column) {
        return new HashSet<>(columns.getOrDefault(column.toLowerCase(), Set.of()));
    }

    /**
     * The names of the deployed schemas, as a new mutable set.
     */
    public Set<String> deployedSchemas() {
        return new HashSet<>(schemas.keySet());
    }

    public boolean verifySchemaExists(String name) {
        return schemas.keySet().stream().anyMatch(s -> s.equalsIgnoreCase(name));
    }

    /**
     * The schema definition, or null when the schema is not deployed.
     */
    public Schema getSchema(String name) {
        return schemas.get(name);
    }

    /**
     * The CDC types the LU's tables are indexed under; empty when it has none.
     */
    public Set<String> cdcTypes(String lu) {
        return Fabric.tryGetTypeByName(lu).map(this::cdcTypes).orElseGet(TreeSet::new);
    }

    /**
     * The CDC types the LU type's tables are indexed under, deployed or not (a dropped type).
     */
    public Set<String> cdcTypes(LUType lut) {
        Set<String> types = new TreeSet<>();
        lut.ludbObjects.values().stream().filter(LudbObject::isCdc).forEach(o -> types.addAll(o.dataChangeIndexes.keySet()));
        return types;
    }

    /**
     * The LU's tables that have CDC indexes; empty when it has none.
     */
    public Set<String> getCdcTables(String lu) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        cdcObjects(lu).forEach(o -> names.add(o.ludbObjectName));
        return names;
    }

    public boolean isCdcTable(String lu, String table) {
        return getCdcTables(lu).contains(table);
    }

    private static Collection<LudbObject> cdcObjects(String lu) {
        return Fabric.tryGetTypeByName(lu).map((LUType t) -> t.ludbObjects.values().stream().filter(LudbObject::isCdc).toList()).orElse(List.of());
    }
}
