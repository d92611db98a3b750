/*
 * Turns a parsed SQL component into catalog nodes that link the component to the tables and
 * columns it reads. render handles the main statement and then each inner statement. For each
 * statement, the first table is resolved to a schema and its columns are mapped to known tables.
 * If no column resolves, the table itself is written as a TABLE node. Every node written carries
 * an initiator property holding the component name passed through Util.fixSql.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.fabric.catalog.Util.NodeDictionaryUpdater;
import com.jaltenor.fabric.catalog.component.SqlComponent;
import com.jaltenor.fabric.catalog.model.DataNode;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.parser.analyzer.SqlInfo;
import com.jaltenor.fabric.session.sql.SchemaMetadata;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import static com.jaltenor.fabric.catalog.NodeTypes.COLUMN;
import static com.jaltenor.fabric.catalog.NodeTypes.TABLE;
import static com.jaltenor.fabric.common.Util.def;
import static com.jaltenor.fabric.common.Util.isEmpty;
import static com.jaltenor.fabric.common.Util.map;
import static java.util.stream.Collectors.toSet;

public class SqlRenderer {

    private static final Log LOGGER = Log.a(SqlRenderer.class);
    private final SqlComponent component;
    private final ProjectDictionary project;
    private final Set<String> schema;
    private final DataNode fromNode;
    private final NodeDictionaryUpdater dictionaryUpdater;

    public SqlRenderer(SqlComponent sqlComponent, ProjectDictionary project, Set<String> scopeSchemas, DataNode fromNode, NodeDictionaryUpdater dictionaryUpdater) {
        this.component = sqlComponent;
        this.project = project;
        this.schema = scopeSchemas;
        this.fromNode = fromNode;
        this.dictionaryUpdater = dictionaryUpdater;
    }

    public void render() {
        renderSqlInfo(component.info());
        component.info().getInnerSqls().forEach(this::renderSqlInfo);
    }

    private void renderSqlInfo(SqlInfo sqlinfo) {
        // Only the first table of a statement decides the schema, and the statement's columns are
        // resolved within that schema; nothing is rendered when no schema is found.
        sqlinfo.getTables().stream().findFirst().ifPresent(t -> schema(t).ifPresent(s -> {
            Set<Column> cols =
                    sqlinfo.getColumns().stream()
                            .map(c -> table(def(c.getTable(), t), s).flatMap(ot -> column(c, ot)))
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .collect(toSet());

            Optional<Table> ot = table(t, s);
            if (ot.isPresent()) {
                Table table = ot.get();
                // For a select-all, every column in the table's definition is added, with no
                // alias.
                if (t.isAllColumns()) {
                    TableDictionary.ludbObject(table.getName(), table.getSchema())
                            .ifPresent(lo -> lo.getLudbObjectColumns().keySet().stream().map(k -> new Column(k, table, null)).forEach(cols::add));
                }
                // The table node is written only when no column resolved, so a table with known
                // columns is represented by those columns alone.
                if (cols.isEmpty()) {
                    renderTable(table);
                }
            }

            cols.forEach(this::renderColumn);

        }));
    }

    private void renderTable(Table t) {
        String name = t.getName();
        TableDictionary tableDictionary = project.getSchemaDictionary(t.getSchema()).tableDictionary(name);
        // The table's data node is built with the component's node as its source, then wrapped as
        // a TABLE node carrying the initiator property.
        DataNode tNode = tableDictionary.dataNode(t.getProps(), fromNode);
        dictionaryUpdater.write(new DataNode(tNode, TABLE,
                map("initiator", Property.property("initiator", Util.fixSql(this.component.name()), null))));
    }

    private void renderColumn(Column c) {
        TableDictionary tableDictionary = project.getSchemaDictionary(c.getTable().getSchema()).tableDictionary(c.getTable().getName());
        // A column unknown to the table dictionary gets no node.
        tableDictionary.columnId(c.getName()).ifPresent(cid -> {
            dictionaryUpdater.write(new DataNode(cid, COLUMN,
                    map("initiator", Property.property("initiator", Util.fixSql(this.component.name()), null))));
        });
    }


    private Optional<String> schema(SqlInfo.SqlTable t) {
        if (t.getSchema() != null) {
            // An explicit schema is matched case-insensitively against the unit list, with
            // reference names mapped to k2_ref.
            return LuDictionary.lu(t.getSchema());
        }
        if (isEmpty(schema)) {
            // if parser does not provide a schema, the table needs to be found only from a single schema
            return validateTableSchema(t.getName(), SchemaMetadata.instance().tableSchemas(t.getName()));
        }
        // Otherwise the scope schemas decide which schema holds the table.
        return findUsedSchema(t.getName(), schema);
    }


    private Optional<Table> table(SqlInfo.SqlTable table, String schema) {
        String name = table.getName();
        TableDictionary t = project.getSchemaDictionary(schema).tableDictionary(name);
        if (t == null) return Optional.empty();
        // Returns a Table only when the schema's dictionary has this name, so tables outside the
        // crawl filters are skipped.
        return Optional.of(new Table(name, schema));
    }

    private Optional<Column> column(SqlInfo.SqlColumn column, Table table) {
        String tName = table.getName();
        LuDictionary schemaDictionaryMap = project.getSchemaDictionary(table.getSchema());
        TableDictionary t = schemaDictionaryMap.tableDictionary(tName);
        if (t != null) {
            return Optional.of(new Column(column.getName(), table, column.getAlias()));
        }
        return Optional.empty();
    }

    private Optional<String> findUsedSchema(String table, Set<String> schemas) {
        // A single scope schema is returned without checking whether it holds the table.
        if (schemas.size() == 1) return schemas.stream().findFirst();
        // Unknown scope names are dropped, and each remaining unit is checked case-insensitively
        // for the table; for example, scopes {A, B} where only B has ORDERS yield B.
        Set<LUType> lus = schemas.stream().map(LuDictionary::loadLu).filter(Optional::isPresent).map(Optional::get).collect(toSet());
        Set<String> ss = new HashSet<>();
        for (LUType lu : lus) {
            Set<String> strings = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            strings.addAll(lu.getCompactLudbObjects().keySet());
            if (strings.contains(table)) {
                ss.add(lu.luName);
            }
        }
        return validateTableSchema(table, ss);
    }

    /**
     * Exactly one matching schema is accepted; zero or several log a warning naming the component
     * and render nothing.
     */
    private Optional<String> validateTableSchema(String table, Set<String> usedSchemas) {
        if (isEmpty(usedSchemas)) {
            LOGGER.warn("Will not render component: {} / table: {} - schema is missing", compId(), table);
            return Optional.empty();
        } else if (usedSchemas.size() == 1) {
            return usedSchemas.stream().findFirst();
        } else {
            LOGGER.warn("Will not render component: {} / table: {} - Ambiguous table. Exists in the lus {}", compId(), table, String.join(",", usedSchemas));
            return Optional.empty();
        }
    }

    private String compId() {
        return fromNode.getId();
    }

}
