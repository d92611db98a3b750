/*
 * Builds the catalog nodes for one logical unit: a SCHEMA node contained in the project, one
 * TableDictionary per included table, and relation dictionaries for the unit's physical relations.
 * The factory picks the reference variant for reference schemas, which all resolve to the shared
 * k2_ref type. explore writes through the dictionary updater in a fixed order: schema node, then
 * tables, then relations. Static helpers resolve unit names against the Fabric type list, falling
 * back to a case-insensitive match.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LuTypeNotFoundException;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.fabric.catalog.Util.NodeDictionaryUpdater;
import com.jaltenor.fabric.catalog.model.DataNode;
import com.jaltenor.fabric.session.Fabric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import static com.jaltenor.cdbms.shared.Utils.isReference;
import static com.jaltenor.fabric.catalog.LinkTypes.CONTAINED;
import static com.jaltenor.fabric.catalog.NodeTypes.SCHEMA;
import static com.jaltenor.fabric.catalog.Util.link;
import static com.jaltenor.fabric.common.Util.map;
import static java.util.Collections.singleton;

class LuDictionary implements Id {
    final LUType lu;
    private final ProjectDictionary project;
    /**
     * Keys are case-insensitive and filled only during explore, so tableDictionary returns null
     * before explore runs or for a table outside the crawl.
     */
    private final Map<String, TableDictionary> tableDictionaryMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final NodeDictionaryUpdater dictionaryUpdater;
    protected final List<LudbObject> tables;

    public static LuDictionary of(String schema, List<LudbObject> tables, ProjectDictionary project, NodeDictionaryUpdater dictionaryUpdater) {
        // Reference schemas share the k2_ref type; the schema name is kept so the subclass can
        // filter tables and report that name.
        if (isReference(schema)) return new LuRefDictionary(LUType.getTypeByName("k2_ref"), tables, project, dictionaryUpdater, schema);
        return new LuDictionary(LUType.getTypeByName(schema), tables, project, dictionaryUpdater);
    }

    LuDictionary(LUType lu, List<LudbObject> tables, ProjectDictionary project, NodeDictionaryUpdater dictionaryUpdater) {
        this.lu = lu;
        this.tables = tables;
        this.project = project;
        this.dictionaryUpdater = dictionaryUpdater;
    }

    /**
     *  creates Lu, Tables, Columns hierarchy of Link CONTAINED
     *  creates Use Link between columns
     */
    public void explore() {
        // The schema node is written before its tables and linked to the project as CONTAINED.
        dictionaryUpdater.write(new DataNode(this, SCHEMA, map(), singleton(link(CONTAINED, project))));
        // getTables can be overridden, so a reference dictionary explores only its own schema's
        // tables.
        getTables().forEach(this::explore);
        // Relations come from the whole unit rather than only the included tables; isSchemaColumn
        // is passed as the column check for each relation dictionary.
        physicalRelations().stream()
                .map(relation -> new TableRelationDictionary(relation, this::isSchemaColumn, dictionaryUpdater))
                .forEach(TableRelationDictionary::explore);

    }

    public List<LudbObject> getTables() {
        return tables;
    }

    private void explore(LudbObject lo) {
        // computeIfAbsent keeps one TableDictionary per name regardless of case, so a repeated
        // name reuses it and explores it again.
        TableDictionary tableDictionary = tableDictionaryMap.computeIfAbsent(lo.ludbObjectName, name -> new TableDictionary(lo, project, this, dictionaryUpdater));
        tableDictionary.explore();
    }

    public TableDictionary tableDictionary(String table) {
        return tableDictionaryMap.get(table);
    }

    public LUType getLu() {
        return lu;
    }

    public String luName() {
        return lu.luName;
    }

    private static String luName(String name) {
        return isReference(name) ? "k2_ref" : name;
    }

    static Optional<LUType> loadLu(String lu) {
        // Tries the exact name first, with reference names mapped to k2_ref; on
        // LuTypeNotFoundException it scans the type list ignoring case, and returns empty when
        // nothing matches.
        try {
            return Optional.of(Fabric.getTypeByName(luName(lu)));
        } catch (LuTypeNotFoundException e) {
            return loadLuIgnoreCase(lu);
        }
    }

    static Optional<String> lu(String name) {
        Collection<String> types = Fabric.luTypeList();
        // Returns the spelling from the type list, so "CUSTOMER" can resolve to a unit listed as
        // "Customer".
        return types.stream().filter(type -> type.equalsIgnoreCase(luName(name))).findAny();
    }

    static String luNameOrFail(String name) {
        // Throws DataCatalogException rather than returning empty when no unit matches.
        return lu(luName(name)).orElseThrow(() -> new DataCatalogException("Logical unit " + name + " is not found"));
    }


    private static Optional<LUType> loadLuIgnoreCase(String lu) {
        return lu(lu).map(Fabric::getTypeByName);
    }

    @Override
    public String getId() {
        return luName();
    }


    /**
     * Holder for one physical relation from one table to another, with its column pairs.
     */
    static class TableRelation {
        String from;
        String to;
        List<ColumnRelation> relations;

        public TableRelation(String from, String to, List<ColumnRelation> relations) {
            this.from = from;
            this.to = to;
            this.relations = relations;
        }
    }

    static class ColumnRelation {
        String from;
        String to;
        /**
         * Taken from the target side of the relation entry.
         */
        String population;

        public ColumnRelation(String from, String to, String population) {
            this.from = from;
            this.to = to;
            this.population = population;
        }
    }

    /**
     * Compares table and column names exactly, unlike the case-insensitive table map.
     */
    private boolean isSchemaColumn(String table, String column) {
        return lu.ludbObjects.values().stream().filter(t -> Objects.equals(t.ludbObjectName, table))
                .map(t -> t.getLudbObjectColumns().values())
                .flatMap(Collection::stream)
                .anyMatch(c -> Objects.equals(c.getName(), column));
    }

    private List<TableRelation> physicalRelations() {
        // A missing relation map gives an empty list. The map is nested as source table, then
        // target table, then relation entries, and each inner entry becomes one TableRelation; for
        // example {A: {B: [r1, r2]}} yields one relation from A to B with two ColumnRelations.
        return Optional.ofNullable(lu.ludbPhysicalRelations)
                .orElse(Collections.emptyMap())
                .entrySet().stream()
                .collect(ArrayList::new,
                        (arr, e) -> e.getValue().entrySet().stream().map(ee -> {
                            List<ColumnRelation> crs = new ArrayList<>();
                            TableRelation tr = new TableRelation(e.getKey(), ee.getKey(), crs);
                            ee.getValue().stream()
                                    .map(lri -> new ColumnRelation((String) lri.from.get("column"), (String) lri.to.get("column"), (String) lri.to.get("populationObjectName")))
                                    .forEach(crs::add);
                            return tr;
                        }).forEach(arr::add),
                        ArrayList::addAll);
    }

}
