/*
 * Derives a source interface's schema node and table node from its SQL, given either as text or as
 * a Broadway DB actor. Both public constructors go through the private one, which builds an
 * initial schema node. They then parse and call build(this), so the render callbacks run inside
 * the constructor. Rendering picks a table, may replace an Unknown schema with the table's schema,
 * and creates an InterfaceTableNode. It also records the columns, passes each to the column
 * consumer, and repeats for inner SQL.
 */
package com.jaltenor.fabric.catalog.component;

import com.jaltenor.broadway.model.Model;
import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.fabric.catalog.model.DataNode;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.analyzer.SqlInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public class SourceObjectsRenderer implements ComponentRenderer {

    private static final String UNKNOWN_SCHEMA = "Unknown";

    private final SourceInterface iface;

    private final Function<String, Id> sourceSchemaId;

    private final Function<String[], Id> sourceTableId;

    /**
     * No-op by default; only the actor constructor replaces it.
     */
    private Consumer<SqlInfo.SqlColumn> columnConsumer = c -> {
    };

    private String sourceSql;

    private DataNode schemaNode;

    private DataNode tblNode;

    private List<SqlInfo.SqlColumn> sqlColumns = new ArrayList<>();

    public SourceObjectsRenderer(SourceInterface iface, String sourceSql, Function<String, Id> sourceSchemaId, Function<String[], Id> sourceTableId) {
        this(iface, sourceSchemaId, sourceTableId);
        // Set before parsing, so render keeps this text instead of taking the component name.
        this.sourceSql = sourceSql;
        // Named parameters such as ":id" become "?" before parsing.
        new SqlParser().parse(fixSql(sourceSql)).ifPresent(c -> c.build(this));
    }

    public SourceObjectsRenderer(SourceInterface iface, Model.Actor sourceDbActor, Function<String, Id> sourceSchemaId, Function<String[], Id> sourceTableId, Consumer<SqlInfo.SqlColumn> columnConsumer) {
        this(iface, sourceSchemaId, sourceTableId);
        // Assigned before parsing, so the consumer receives the columns found during build.
        this.columnConsumer = columnConsumer;
        new BroadwaySqlActorParser().parse(sourceDbActor).ifPresent(c -> c.build(this));
    }

    private SourceObjectsRenderer(SourceInterface iface, Function<String, Id> sourceSchemaId, Function<String[], Id> sourceTableId) {
        this.iface = iface;
        this.sourceSchemaId = sourceSchemaId;
        this.sourceTableId = sourceTableId;
        // UNKNOWN_SCHEMA is passed to Util.def as the fallback when the interface gives no schema.
        schemaNode = schemaNode(Util.def(this.iface.schema(), UNKNOWN_SCHEMA));
    }

    public SourceInterface getIface() {
        return iface;
    }

    public DataNode getSchemaNode() {
        return schemaNode;
    }

    public Optional<DataNode> getTblNode() {
        return tblNode == null ? Optional.empty() : Optional.of(tblNode);
    }

    public String getSourceSql() {
        return sourceSql;
    }

    @Override
    public void render(SqlComponent sqlComponent) {
        if (Util.isEmpty(sourceSql)) {
            // On the actor path sourceSql is still empty, so it takes the component name, which is
            // the expanded SQL.
            sourceSql = sqlComponent.name();
        }
        render(sqlComponent.info());
    }

    private void render(SqlInfo info) {
        SqlInfo.SqlTable tbl = table(info);
        if (tbl != null) {
            // The schema is replaced only while the schema node's id still equals UNKNOWN_SCHEMA,
            // so a configured schema takes precedence over the table's schema.
            if (!Util.isEmpty(tbl.getSchema()) && schemaNode.getId().equals(UNKNOWN_SCHEMA)) {
                schemaNode = schemaNode(tbl.getSchema());
            }
            // Table names are upper-cased, so "orders" becomes "ORDERS". The id function receives
            // the table name, the interface name and the schema id, in that order.
            String tblName = tbl.getName().toUpperCase();
            tblNode = new InterfaceTableNode(sourceTableId.apply(new String[]{tblName, iface.name(), schemaNode.getId()}), schemaNode);
        }
        // Each recursive call overwrites sqlColumns, and also tblNode when it finds a table, so
        // the values from the last rendered inner SQL remain.
        sqlColumns = info.getColumns();
        sqlColumns.forEach(c -> columnConsumer.accept(c));
        for (SqlInfo sql : info.getInnerSqls()) {
            render(sql);
        }
    }

    @Override
    public void render(NonSqlComponent nonSqlComponent) {

    }

    private String fixSql(String sql) {
        return sql.replaceAll(":\\w+", "?");
    }

    private DataNode schemaNode(String schema) {
        // For sqlite-style interfaces the argument is ignored, and the base file name of the
        // interface schema is used; "/data/app.db" gives "app".
        if (isSqlite()) {
            schema = fileName(iface.schema()).orElse(iface.schema());
        }
        return new SchemaNode(sourceSchemaId.apply(schema), iface, isSqlite());
    }

    private boolean isSqlite() {
        return iface != null && iface.isSqlite();
    }

    private static Optional<String> fileName(String name) {
        // Splits on forward or back slashes, then keeps the text before the first dot of the last
        // part; a null name gives empty.
        String[] parts = name != null ? name.split("[/\\\\]") : null;
        String[] baseParts = parts != null ? parts[parts.length - 1].split("\\.") : null;
        return baseParts != null ? Optional.of(baseParts[0]) : Optional.empty();
    }

    private SqlInfo.SqlTable table(SqlInfo info) {
        // Prefers a table of this statement; otherwise it takes the first table found depth-first
        // in the inner statements, or null when there is none.
        return info.getTables().stream().findAny().orElseGet(
                () -> info.getInnerSqls().stream().map(this::table).filter(t -> t != null).findFirst().orElse(null));
    }

    public String sourceColumnName(String luColumn) {
        // Matches aliases exactly, including case, so for "CUST_ID AS id", sourceColumnName("id")
        // returns "CUST_ID"; an unmatched name is returned unchanged.
        return sqlColumns.stream().filter(sc -> luColumn.equals(sc.getAlias())).map(SqlInfo.SqlColumn::getName).findAny()
                .orElse(luColumn);
    }
}
