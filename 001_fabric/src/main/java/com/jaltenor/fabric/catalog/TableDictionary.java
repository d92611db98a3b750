/*
 * Explores one LUDB object of an LU and writes it to the dictionary: first a TABLE node contained
 * in the LU, then one node per column through cached ColumnIds, then pk properties on the matching
 * class fields. columnId() can return a column only after explore() has filled the column map. The
 * static ludbObject helpers resolve a table name against an LU, and TableId also uses them.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbColumn;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.Relation;
import com.jaltenor.fabric.catalog.model.DataNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

class TableDictionary implements Id {
    private final LudbObject table;
    private final TableId tableId;
    private final LuDictionary luDictionary;
    private final Map<String, ColumnId> columnIdMap = new HashMap<>();
    private final Util.NodeDictionaryUpdater dictionaryUpdater;
    private final ProjectDictionary project;

    public TableDictionary(LudbObject table, ProjectDictionary project, LuDictionary luDictionary, Util.NodeDictionaryUpdater dictionaryUpdater) {
        this.table = table;
        this.project = project;
        this.luDictionary = luDictionary;
        this.tableId = new TableId(table.ludbObjectName, project, this.luDictionary);
        this.dictionaryUpdater = dictionaryUpdater;
    }

    /**
     * Puts a schema property holding the LU name into the caller's props map, so that map is
     * changed. Unlike explore(), the node id here is the TableId, whose canonical id also carries
     * project and schema tokens.
     */
    DataNode dataNode(Map<String,Property> props, Id toNode) {
        props.putAll(com.jaltenor.fabric.common.Util.map(Util.SCHEMA_NODE_PROPERTY, Property.property(Util.SCHEMA_NODE_PROPERTY, luDictionary.luName(), null)));
        return new DataNode(tableId, NodeTypes.TABLE, props, Collections.singleton(Util.link(LinkTypes.CONTAINED, toNode)));
    }

    public TableId getTableId() {
        return tableId;
    }

    public void explore() {
        var dataNode = new DataNode(this, NodeTypes.TABLE, null, Collections.singleton(Util.link(LinkTypes.CONTAINED, luDictionary)));
        // Property ids are scoped to the table, e.g. class:ORDERS for a table named ORDERS.
        String idPrefix = "class:" + tableId.table;
        dataNode.addProperty(idPrefix, "fullTextSearch", table.fullTextSearch, "");
        dataNode.addProperty(idPrefix, "rootObjectInLUDB", table.rootObjectInLUDB, "");
        dataNode.addProperty(idPrefix, "numberOfColumnsInObject", table.numberOfColumnsInObject, "");
        dataNode.addProperty(idPrefix, "isCdc", table.isCdc(), "");
        dataNode.addProperty(idPrefix, "shouldTruncateTable", table.shouldTruncateTable(), "");
        // This property is added only when set; the ones above are always added.
        if(table.syncWaitTimeout != null) {
            dataNode.addProperty(idPrefix, "syncWaitTimeout", table.syncWaitTimeout, "");
        }
        dictionaryUpdater.write(new DataNode[]{dataNode});
        // Each column is explored through its cached ColumnId, and pk marking runs last.
        table.getLudbObjectColumns().values().forEach(this::explore);
        addPks();
    }

    private void addPks() {
        if(table.indexes == null) {
            return;
        }

        // Global indexes are used when present, otherwise local ones. Only the first pk index that
        // has columns is applied, because the method returns right after it.
        for (var index : table.indexes.globalIndexes != null ? table.indexes.globalIndexes : table.indexes.localIndexes) {
            if(index.pk && !com.jaltenor.fabric.common.Util.isEmpty(index.columns)) {
                // Reads this table's class node under its schema from the project's node holder
                // and sets a pk property with value TRUE on each field whose name is among the
                // index columns.
                project.getNodesHolder().get(table.schemaName).getClassNodes().get(table.ludbObjectName).getFields().stream().map(Relation::getNode).filter(field -> {return index.columns.contains(field.getName());}).forEach(field -> {
                    var f = field;
                    var fieldId = "field:" + field.getName();
                    f.addProperty(fieldId, "pk", "Primary Key", Boolean.TRUE, 1.0D, "Crawler", "");
                });
                return;
            }
        }
    }

    private void explore(LudbColumn lc) {
        // computeIfAbsent keeps one ColumnId per column name, so exploring a column again reuses
        // the same instance.
        columnIdMap.computeIfAbsent(lc.getName(), key ->
                new ColumnId(lc, tableId, dictionaryUpdater))
                .explore();
    }

    Optional<ColumnId> columnId(String column) {
        // The lookup is by the name given, then by the column's own name in the cache. explore()
        // must have run first: a known column that is missing from columnIdMap makes Optional.of
        // receive null and throw.
        LudbColumn ludbColumn = table.ludbColumnMap.get(column);
        return ludbColumn == null ? Optional.empty() : Optional.of(columnIdMap.get(ludbColumn.getName()));
    }

    static Optional<LudbObject> ludbObject(String table, String lu) {
        // An LU that cannot be loaded gives an empty result.
        return LuDictionary.loadLu(lu).flatMap(l -> ludbObject(table, l));
    }

    static Optional<LudbObject> ludbObject(String table, LUType lu) {
        // normalize may give several candidate names, and the first one that maps to an object
        // wins. Reference LUs look up the candidate whole; other LUs drop everything up to the
        // first dot, e.g. lu.ORDERS looks up ORDERS, and a name without a dot is used whole.
        return lu.normalize(table).stream().map(t -> {
                    if (lu.isRef) {
                        return lu.ludbObjects.get(t);
                    } else {
                        return lu.ludbObjects.get(t.substring(t.indexOf(".") + 1));
                    }
                })
                .filter(Objects::nonNull).findFirst();
    }

    @Override
    public String getId() {
        return name();
    }

    @Override
    public String getCanonicalId() {
        return id();
    }

    private String id() {
        // Gives the project id, a dot, then one TABLE token, e.g. TABLE:ORDERS after the prefix;
        // getId returns only the object name.
        return Util.encodeId(this.project.getId(), Collections.singletonList(Util.IdToken.of(type(), name())));
    }

    private String name() {
        return table.ludbObjectName;
    }

    private static String type() {
        return NodeTypes.TABLE.name();
    }
}
