/*
 * Serves database metadata for a named interface: schemas, tables, columns, primary keys and
 * foreign keys. When data discovery is enabled, each public method first opens a graph repository
 * and reads its current version. If the interface exists as a data platform at that version, the
 * answer is built from graph nodes and relations. If the graph service is unreachable, or the
 * interface is absent there, the method falls back to JDBC metadata: the "fabric" interface is
 * read through its own connection, and other interfaces through a DbInterface lookup. Rows come
 * back as maps keyed by upper-cased JDBC labels, or as TableInfoResult and ExtendedMetaDataInfo
 * objects.
 */
package com.jaltenor.fabric.interfaceSchema;

import com.jaltenor.cdbms.lut.DbInterface;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.shared.GlobalProperties;
import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.cdbms.shared.user.UserCode;
import com.jaltenor.discovery.graph.neo4j.SchemaModelCollectorService;
import com.jaltenor.discovery.graph.neo4j.SchemaModelNeo4jConverter;
import com.jaltenor.discovery.graph.neo4j.SearchGraphService;
import com.jaltenor.discovery.graph.neo4j.repo.GraphDbRepo;
import com.jaltenor.discovery.graph.neo4j.repo.Neo4jRepo;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.structure.NodeType;
import com.jaltenor.discovery.schema.structure.SchemaModel;
import com.jaltenor.discovery.schema.structure.SchemaModelRelation;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.Fabric;

import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.neo4j.driver.exceptions.ServiceUnavailableException;

@SuppressWarnings("unused")
public class InterfaceSchemaLogic implements InterfaceSchema {

    /**
     * The class holds no per-call state, so this single instance serves every caller, including
     * the parallel workers started by getTablesInfo.
     */
    public static final InterfaceSchemaLogic INSTANCE = new InterfaceSchemaLogic();

    /**
     * Graph path: lists the schema nodes under the interface's data platform and uses each schema
     * name as both schema and catalog. JDBC path: lists schemas, and if there are none, lists
     * catalogs instead.
     */
    @Override
    public List<SchemaCatalog> getSchemas(String interfaceName, String catalog, String environment, Supplier<Connection> connectionSupplier) throws Exception {
        // Only the two connectivity exceptions caught below lead to the JDBC fallback; any other
        // graph failure propagates to the caller.
        if (GlobalProperties.getInstance().ENABLE_DATA_DISCOVERY) {
            // Try-with-resources closes the repository on every exit, including the early return
            // of graph results.
            try (final GraphDbRepo graphDbRepo = new Neo4jRepo()) {
                final SchemaModelCollectorService service = new SchemaModelCollectorService(graphDbRepo, new SchemaModelNeo4jConverter());

                final long version = graphDbRepo.getVersion();
                if (isPresent(interfaceName, version, graphDbRepo)) {
                    // The data platform id is "<dataPlatform>:<interfaceName>", the same id that
                    // isPresent matched. The long version is converted before being passed as the
                    // collector's version argument.
                    final List<SchemaModel> allSchemas = service.getOnlySchemas(String.format("%s:%s", NodeType.dataPlatform.name(), interfaceName), ParamConvertor.toInteger(version));
                    return allSchemas.stream().map(s -> new SchemaCatalog(s.getName(), s.getName())).toList();
                }
            } catch (ServiceUnavailableException | UnknownHostException e) {
                UserCode.log.debug("Neo4j database is not available.");
            }
        }
        try (final Connection conn = connectionSupplier.get()) {
            List<SchemaCatalog> results = new ArrayList<>();
            // An empty catalog lists schemas from all catalogs. Otherwise the null schema pattern
            // means every schema of that catalog is returned.
            ResultSet rs = Util.isEmpty(catalog) ? conn.getMetaData().getSchemas() : conn.getMetaData().getSchemas(catalog, null);
            while (rs.next()) {
                results.add(new SchemaCatalog(rs.getString("TABLE_SCHEM"), rs.getString("TABLE_CATALOG")));
            }
            // A database that groups tables only by catalog returns no schema rows. In that case
            // each catalog name fills both fields, so callers still get one entry per namespace.
            if (results.isEmpty()) {
                rs.close();
                rs = conn.getMetaData().getCatalogs();
                while (rs.next()) {
                    results.add(new SchemaCatalog(rs.getString("TABLE_CAT"), rs.getString("TABLE_CAT")));
                }
            }
            return results;
        }
    }

    /**
     * Returns one map per foreign-key column pair. In the graph path each "refersTo" relation
     * becomes one or more rows. In the JDBC path the exported keys of every table in the catalog
     * and schema are concatenated.
     */
    @Override
    public List<Map<String, Object>> getFksList(String interfaceName, String catalog, String schema, String environment) throws Exception {
        if(GlobalProperties.getInstance().ENABLE_DATA_DISCOVERY) {
            try (GraphDbRepo graphDbRepo = new Neo4jRepo()) {

                    final long version = graphDbRepo.getVersion();
                    if (isPresent(interfaceName, version, graphDbRepo)) {
                        final SearchGraphService searchGraphService = new SearchGraphService(graphDbRepo);
                        final Map<String, Object> relationParams = new HashMap<>();
                        // A relation's id starts with the id of its referring class, so the
                        // prefix keeps those of the interface and, when given, of the schema.
                        final String schemaPrefix = String.format("%s:%s.%s:", NodeType.dataPlatform.name(), interfaceName, NodeType.schema.name());
                        // With schema "S" the required prefix ends in "S.", so a relation under
                        // schema "ST" is not kept. With no schema, relations of every schema of
                        // the interface pass.
                        final List<SchemaModelRelation> allRelations = searchGraphService.findAllRelations(List.of(""), Integer.parseInt(ParamConvertor.toString(version)), 1.0, List.of("refersTo"), relationParams, -1).stream()
                                .filter(r -> r.getId().startsWith(Util.isEmpty(schema) ? schemaPrefix : schemaPrefix + schema + ".")).toList();
                        final List<Map<String, Object>> res = new ArrayList<>();
                        // relationToMap can expand one relation into several rows when the key
                        // spans several columns, hence addAll.
                        allRelations.stream().forEach(r -> res.addAll(relationToMap(r, schema)));
                        return res;
                    }
            } catch (ServiceUnavailableException | UnknownHostException e) {
                UserCode.log.debug("Neo4j database is not available.");
            }
        }
        List<Map<String, Object>> results = new ArrayList<>();
        // The fabric interface bypasses the interface registry and uses an internal session
        // connection for the same table-by-table scan.
        if("fabric".equalsIgnoreCase(interfaceName)) {
            try(Connection con = FabricSessionService.connectInternal(interfaceName)) {
                // Null name pattern and null types list every table in the catalog and schema.
                // Each table's exported keys are the foreign keys in other tables that point at
                // it.
                try(ResultSet tables = con.getMetaData().getTables(catalog, schema, null, null)) {
                    while (tables.next()) {
                        String tbl = tables.getString("TABLE_NAME");
                            try(ResultSet rs = con.getMetaData().getExportedKeys(catalog, schema, tbl)) {
                                merge(rs, results );
                            }
                    }
                }

            }
        } else {
        // The interface is looked up with "_dev" supplied as the default environment. An unknown
        // name leads to the IllegalArgumentException below.
        DbInterface db = (DbInterface) InterfacesManager.getInstance().getTypedInterface(interfaceName, Util.def(environment, "_dev"));
        if (db == null) throw new IllegalArgumentException("Interface was not found");

            // A driver-specific foreign-key query, when configured, replaces the per-table
            // metadata scan entirely and its rows are returned at once.
            if (!Util.isEmpty(db.driver.getMetadataQueryFksList())) {
                String query = db.driver.getMetadataQueryFksList();
                try (Connection c = db.getDbConnection(); PreparedStatement stmt = c.prepareStatement(query)) {
                    // Only the first placeholder is bound, and it gets the schema. A query without
                    // '?' runs unparameterised.
                    if (query.indexOf('?') > -1) {
                        stmt.setObject(1, schema);
                    }
                    // rsToList reads every row inside the try, before the statement and connection
                    // are closed.
                    return rsToList(stmt.executeQuery());
                }
            }

            // When the database reports no schemas, a schema name given without a catalog is used
            // as the catalog. For example, catalog "" and schema "sales" become catalog "sales".
            if( Util.isEmpty(catalog) && !Util.isEmpty(schema) && ! supportSchemas(db) ) {
                catalog = schema;
            }

            // Each TABLE_NAME row drives one exported-keys lookup, and merge appends its rows to
            // results.
            try(ResultSet tables = db.getMetadata().getTables(catalog, schema)) {
                while (tables.next()) {
                    String tbl = tables.getString("TABLE_NAME");
                    try (ResultSet rs = db.getMetadata().getExportedKeys(catalog, schema, tbl)){
                        merge(rs, results );
                    }
                }
            }
        }
        return results;
    }


    /**
     * Returns one map per primary-key column. The graph path takes every field node flagged
     * pk="true" at the current version and lets pkMapper keep those of this interface and schema.
     * The JDBC path gathers getPrimaryKeys rows table by table.
     */
    @Override
    public List<Map<String,Object>> getPksList( String interfaceName, String catalog, String schema, String environment) throws Exception {
        List<Map<String, Object>> results = new ArrayList<>();
        if(GlobalProperties.getInstance().ENABLE_DATA_DISCOVERY) {
            try (GraphDbRepo graphDbRepo = new Neo4jRepo()) {
                    final long version = graphDbRepo.getVersion();
                    if (isPresent(interfaceName, version, graphDbRepo)) {
                        final SearchGraphService searchGraphService = new SearchGraphService(graphDbRepo);
                        final Map<String, Object> params = new HashMap<>();
                        params.put("pk", "true");
                        // The search is not narrowed by interface here; pkMapper does that
                        // filtering by parsing each node id.
                        final List<SchemaModel> searchResult = searchGraphService.findAllNodes(List.of(""), Integer.parseInt(ParamConvertor.toString(version)), 1.0, List.of("field"), params, -1);
                        final List<Map<String, Object>> pk = pkMapper(searchResult, interfaceName, schema);
                        results.addAll(pk);
                        return results;
                    }
            } catch (ServiceUnavailableException | UnknownHostException e) {
                UserCode.log.debug("Neo4j database is not available.");
            }
        }

        // Fabric reads keys through its own database connection and appends each table's
        // primary-key rows with merge.
        if("fabric".equalsIgnoreCase(interfaceName)) {
            try(Connection con = Fabric.getFabricDbConnection()) {
                try(ResultSet tables = con.getMetaData().getTables(catalog, schema, null, null)) {
                    while (tables.next()) {
                        String tbl = tables.getString("TABLE_NAME");
                            try(ResultSet rs = con.getMetaData().getPrimaryKeys(catalog, schema, tbl)) {
                                merge(rs, results );
                            }
                    }
                }

            }
        } else {
            DbInterface db = (DbInterface) InterfacesManager.getInstance().getTypedInterface(interfaceName, Util.def(environment, "_dev"));
            if (db == null) {
                throw new IllegalArgumentException("Interface was not found");
            }
            // drivers' property that tells what query to execute
            if (!Util.isEmpty(db.driver.getMetadataQueryPksList())) {
                String query = db.driver.getMetadataQueryPksList();
                try (Connection c = db.getDbConnection(); PreparedStatement stmt = c.prepareStatement(query)) {
                    if (query.indexOf('?') > -1) {
                        stmt.setObject(1, schema);
                    }
                    // Rows are read before the try closes the statement and connection.
                    return rsToList(stmt.executeQuery());
                }
            }

            // Same substitution as in getFksList: the schema stands in for the catalog when the
            // database has no schemas.
            if( Util.isEmpty(catalog) && !Util.isEmpty(schema) && ! supportSchemas(db) ) {
                catalog = schema;
             }

            try (ResultSet tables = db.getMetadata().getTables(catalog, schema)) {
                while (tables.next()) {
                    String tbl = tables.getString("TABLE_NAME");
                    // Primary keys are fetched per table name from the table listing and merged
                    // into one list.
                    try (ResultSet rs = db.getMetadata().getTablePrimaryKeys(catalog, schema, tbl)) {
                        merge(rs, results);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Lists tables as getTables-shaped maps. force_jdbc is passed only to the non-fabric JDBC
     * lookup.
     */
    @Override
    public List<Map<String, Object>> getTables(String interfaceName, String catalog, String schema, String tableName, String environment, String response_mode, String force_jdbc) throws Exception {
        boolean forceJDBC  = ParamConvertor.toBool(force_jdbc);
        if(GlobalProperties.getInstance().ENABLE_DATA_DISCOVERY) {
            try (GraphDbRepo graphDbRepo = new Neo4jRepo()) {
                    final long version = graphDbRepo.getVersion();
                    if (isPresent(interfaceName, version, graphDbRepo)) {
                        final SearchGraphService searchGraphService = new SearchGraphService(graphDbRepo);
                        final Map<String, Object> params = new HashMap<>();
                        // Datasets are narrowed by interface, schema and tableName. catalog does
                        // not narrow the graph result.
                        final String schemaPrefix = String.format("%s:%s.%s:", NodeType.dataPlatform.name(), interfaceName, NodeType.schema.name());
                        final String tableSuffix = NodeType.dataset.name() + ":" + tableName;
                        // Rows are copied into an ArrayList because Stream.toList() returns an
                        // unmodifiable list, which sort would reject. An empty or "%" tableName
                        // keeps every dataset. Any other value must equal the text after
                        // "dataset:" exactly, so "ORD%" matches only a table literally named
                        // "ORD%".
                        final List<SchemaModel> allClasses = new ArrayList<>(searchGraphService.findAllNodes(List.of(""), Integer.parseInt(ParamConvertor.toString(version)), 1.0, List.of("dataset"), params, -1).stream()
                                .filter(n -> n.getId().startsWith(Util.isEmpty(schema) ? schemaPrefix : schemaPrefix + schema + "."))
                                .filter(n -> Util.isEmpty(tableName) || "%".equals(tableName) || n.getId().endsWith(tableSuffix))
                                .toList());
                        // Sorting uses the TABLE_NAME that nodeToMap derives, with nulls last.
                        // nodeToMap runs again for each comparison, and it also strips "notes" and
                        // "updatedBy" from the node's properties.
                        allClasses.sort(Comparator.comparing(node -> (String) nodeToMap(node).get("TABLE_NAME"), Comparator.nullsLast(Comparator.naturalOrder())));
                        return allClasses.stream().map(this::nodeToMap).toList();
                    }
            } catch (ServiceUnavailableException | UnknownHostException e) {
                UserCode.log.debug("Neo4j database is not available.");
            }
        }
        if(interfaceName.equalsIgnoreCase("fabric")) {
            try (Connection con = Fabric.getFabricDbConnection()) {
                // For fabric, tableName is passed straight through as a JDBC name pattern, with no
                // type filter.
                return rsToList(con.getMetaData().getTables(catalog, schema, tableName, null));
            }
        }
        DbInterface db = (DbInterface) InterfacesManager.getInstance().getTypedInterface(interfaceName, Util.def(environment, "_dev"));
        if (db == null) {
            throw new IllegalArgumentException("Interface was not found");
        }

        if( Util.isEmpty(catalog) && !Util.isEmpty(schema) && ! supportSchemas(db) ) {
            catalog = schema;
        }

        // tableName and forceJDBC go to the interface's metadata wrapper. The result set is fully
        // read into maps before it closes.
        try (ResultSet rs = db.getMetadata().getTables(catalog, schema, tableName, null, forceJDBC)) {
            return rsToList(rs);
        }

    }

    /**
     * Splits tables_list on commas, trims each name, and stores getTableInfo's full result under
     * that name. response_mode is passed as null, so the non-short path always runs and the cast
     * to TableInfoResult holds.
     */
    @Override
    public Map<String, TableInfoResult> getTablesInfo(String interfaceName, String catalog, String schema, String tables_list, String environment, String fetchpks, String fetchfks, String parallelParam) throws Exception {
        // Parallel mode is the default when parallelParam is empty.
        boolean parallel = Util.isEmpty(parallelParam) ? true : ParamConvertor.toBool(parallelParam);
        // A ConcurrentHashMap lets parallel workers put entries at the same time. A name repeated
        // in the list is fetched twice, and the last result wins.
        Map<String, TableInfoResult> res = new ConcurrentHashMap<>();
        String[] tables = tables_list.split(",");
        AtomicReference<Exception> ex = new AtomicReference<>();
        Stream<String> tablesStream = parallel ? Arrays.stream(tables).parallel() : Arrays.stream(tables);
        tablesStream.forEach(t -> {
            try {
                // After any failure, tables not yet started are skipped, while calls already
                // running finish. The exception recorded last is rethrown and the partial results
                // are dropped.
                if (ex.get() == null) {
                    t = t.trim();
                    res.put(t, (TableInfoResult) getTableInfo(interfaceName, catalog, schema, t, environment, fetchpks, fetchfks, null,null));
                }
            } catch (Exception e) {
                ex.set(e);
            }
        });
        if (ex.get() != null) {
            throw ex.get();
        }
        return res;
    }

    /**
     * Full answer of getTableInfo. pks and fks stay null unless they were requested, and columns
     * follows ordinal position in the graph path.
     */
    public static class TableInfoResult {
        List<ExtendedMetaDataInfo> columns;
        List<Map<String, Object>> pks = null;
        List<Map<String, Object>> fks = null;
    }

    /**
     * Returns a TableInfoResult, or in "short" response mode only the distinct column names. The
     * graph path is tried first, then fabric, then the interface's JDBC metadata. Primary and
     * foreign keys are filled only when fetchpks or fetchfks convert to true.
     */
    @Override
    public Object getTableInfo(String interfaceName, String catalog, String schema, String tableName, String environment, String fetchpks, String fetchfks, String response_mode, String force_jdbc) throws Exception {
        boolean shortMode = isShortResponseMode(response_mode);
        boolean forceJDBC  = ParamConvertor.toBool(force_jdbc);
        boolean pk = ParamConvertor.toBool(fetchpks);
        boolean fk = ParamConvertor.toBool(fetchfks);
        TableInfoResult result = new TableInfoResult();
        if(GlobalProperties.getInstance().ENABLE_DATA_DISCOVERY) {
            try (GraphDbRepo graphDbRepo = new Neo4jRepo(false)) {
                    final long version = graphDbRepo.getVersion();
                    if (isPresent(interfaceName, version, graphDbRepo)) {
                        SchemaModelCollectorService service = new SchemaModelCollectorService(graphDbRepo, new SchemaModelNeo4jConverter());
                        // get info about table from Neo4j
                        if (shortMode) {
                            result.columns = new ArrayList<>();
                            result.pks = new ArrayList<>();
                            List<SchemaModel> allSchemas = service.getOnlySchemas(String.format("%s:%s", NodeType.dataPlatform.name(), interfaceName), ParamConvertor.toInteger(version));
                            final List<SchemaCatalog> schemasList = allSchemas.stream().map(s -> new SchemaCatalog(s.getName(), s.getName())).toList();
                            // catalog is reassigned later in this method, so it is not effectively
                            // final. The lambda below needs this final copy.
                            final String finalCatalog = catalog;
                            // Visits every schema of the interface, or only the requested one, and
                            // collects column nodes rooted at "<platform>.<schema>:<name>".
                            schemasList.stream()
                                    .map(sc->sc.schemaName)
                                    .filter(s -> Util.isEmpty(schema) || s.equals(schema))
                                    .forEach(s-> {
                                String classPrefix = String.format("%s:%s.%s:%s", NodeType.dataPlatform.name(), interfaceName, NodeType.schema.name(), s);
                                            final List<SchemaModel> classInfo = service.getByRootObject(classPrefix, version);
                                            // Without a table name, the columns of every table of the schema.
                                            result.columns.addAll(classMetadata(classInfo, Util.isEmpty(tableName), classPrefix + "." + NodeType.dataset.name() + ":" + tableName + "."));
                                            if (pk) {
                                                // getPksList throws checked exceptions, which the
                                                // forEach lambda cannot declare, so the call goes
                                                // through Util.rte.
                                                List<Map<String, Object>> tablePks = Util.rte(() -> getPksList(interfaceName, finalCatalog, schema, environment));
                                                result.pks.addAll(tablePks);
                                            }
                            });
                        } else {
                            // The root id goes down to the class node that bears the table's own
                            // name, nested under its dataset. For example, interface I, schema S
                            // and table T yield ids for I, S, T and then T again as the class.
                            String classPrefix = String.format("%s:%s.%s:%s.%s:%s.%s:%s", NodeType.dataPlatform.name(), interfaceName, NodeType.schema.name(), schema, NodeType.dataset.name(), tableName, NodeType._class.toString(), tableName);
                            final List<SchemaModel> classInfo = service.getByRootObject(classPrefix, version);
                            // The false flag keeps only nodes whose id starts with this class
                            // prefix, so columns of other tables are excluded.
                            result.columns = classMetadata(classInfo, false, classPrefix);
                            if (pk) {
                                // Keys are fetched for the whole schema and kept only for tableName.
                                List<Map<String, Object>> tablePks = getPksList(interfaceName, catalog, schema, environment);
                                result.pks = tablePks.stream().filter(m -> m.get("TABLE_NAME").equals(tableName)).toList();
                            }

                            if (fk) {
                                // Foreign keys are not filtered by table here, so they cover every
                                // relation in the schema.
                                result.fks = getFksList(interfaceName, catalog, schema, environment);
                            }
                        }

                        // Short mode returns column names in ordinal order, with duplicates across
                        // schemas removed.
                        return shortMode ?
                                result.columns.stream().map(cols -> cols.columnName).distinct().toList() :
                                result;
                    }

            } catch (ServiceUnavailableException | UnknownHostException e) {
                UserCode.log.debug("Neo4j database is not available.");
            }
        }
        // get info about table from catalog
        if(interfaceName.equalsIgnoreCase("fabric")) {
            try (Connection con = Fabric.getFabricDbConnection()) {
                // Column rows come from the standard getColumns call. In short mode the method
                // returns before any key lookup runs.
                result.columns = rsToMetadataJDBC(con.getMetaData().getColumns(catalog, schema, tableName, null));
                if (shortMode) {
                    return result.columns.stream().map(cols -> cols.columnName).distinct().toList();
                }
                if (pk) {
                    try (ResultSet rs = con.getMetaData().getPrimaryKeys(catalog, schema, tableName)) {
                        result.pks = rsToList(rs);
                    }
                }
                if (fk) {
                    // Exported keys list the foreign keys in other tables that point at this
                    // table's primary key.
                    try (ResultSet rs = con.getMetaData().getExportedKeys(catalog, schema, tableName)) {
                        result.fks = rsToList(rs);
                    }
                }
            }
            return result;

        }
        DbInterface db = (DbInterface) InterfacesManager.getInstance().getTypedInterface(interfaceName, Util.def(environment, "_dev"));

                if (db == null) {
                    throw new IllegalArgumentException("Interface was not found");
                }
        // use the schema as catalog when the database has no schemas
        if( Util.isEmpty(catalog) && !Util.isEmpty(schema) && ! supportSchemas(db) ) {
            catalog = schema;
        }

        // The result set is closed by the try even on the short-mode return inside it.
        try( ResultSet rs = db.getMetadata().getTableInfo(catalog, schema, tableName, forceJDBC)) {
            result.columns = rsToMetadataJDBC(rs);
            if (shortMode) {
                return result.columns.stream().map(cols -> cols.columnName).distinct().toList();
            }
        }

        if(pk) {
            try(ResultSet rs = db.getMetadata().getTablePrimaryKeys(catalog, schema, tableName)) {
                result.pks = rsToList(rs);
            }
        }
        if(fk) {
            // As in the fabric branch, fks holds the keys in other tables that reference this
            // table.
            try(ResultSet rs = db.getMetadata().getExportedKeys(catalog, schema, tableName)) {
                result.fks = rsToList(rs);
            }
        }
        return  result;
    }



    /**
     * The interface must appear as an exact, case-sensitive data platform id at this version.
     * Otherwise every caller skips the graph and uses JDBC.
     */
    private boolean isPresent(String interfaceName, long version, GraphDbRepo graphDbRepo) {
        return graphDbRepo.getAllDataPlatforms(version).stream().anyMatch(d -> d.getId().equals(NodeType.dataPlatform.name() + ":" + interfaceName));
    }


    /**
     * Appends every row of rs to list as a map keyed by upper-cased column labels. A later column
     * with the same label overwrites an earlier one. The caller keeps ownership of rs and closes
     * it.
     */
    private static void merge(ResultSet rs, List<Map<String, Object>> list ) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();

        List<Map<String, Object>> results = list == null ? new ArrayList<>() : list;
        while(rs.next()) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= columns; i++) {
                row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
            }
            results.add(row);
        }
    }


    /**
     * Builds foreign-key rows from a relation's fkColumnName and pkColumnName properties. If
     * either property is missing, no row is produced. Unless both values contain ';', they form
     * one row as they stand.
     */
    private List<Map<String, Object>>  relationToMap(SchemaModelRelation relation, String schema) {
        Map<String, Property> properties = relation.getProperties();
        final Property fkProp = properties.get("fkColumnName");
        final Property pkProp = properties.get("pkColumnName");
        if (fkProp != null && pkProp != null) {
            final String fkColumnName = ParamConvertor.toString(fkProp.getValue());
            final String pkColumnName = ParamConvertor.toString(pkProp.getValue());
            if (!fkColumnName.contains(";") || !pkColumnName.contains(";")) {
                Map<String, Object> res = mapFkResult(schema, properties, fkColumnName, pkColumnName, relation.getName());
                return Collections.singletonList(res);

            } else {
                final String[] fks = fkColumnName.split(";");
                final String[] pks = pkColumnName.split(";");
                // Composite keys are paired by position. "A;B" with "X;Y" gives A→X and B→Y. A
                // repeated fk column makes toMap throw IllegalStateException, and fewer pk parts
                // than fk parts fails on the array index. The map is a HashMap, so row order need
                // not follow column order.
                Map<String, String> mapping = IntStream.range(0, fks.length)
                        .boxed()
                        .collect(Collectors.toMap(i -> fks[i], i -> pks[i]));
                return mapping.entrySet().stream().map(e -> mapFkResult(schema, properties, e.getKey(), e.getValue(), relation.getName())).toList();
            }

        }

        return new ArrayList<>();
    }

    @NotNull
    private Map<String, Object> mapFkResult(String schema, Map<String, Property> properties, String fkColumnName, String pkColumnName, String fkName) {
        Map<String, Object> res = new HashMap<>();
        res.put("FKTABLE_NAME", properties.get("fkTableName").getValue());
        res.put("PKTABLE_NAME", properties.get("pkTableName").getValue());
        res.put("FKTABLE_SCHEM", schema);
        res.put("PKTABLE_SCHEM", schema);
        res.put("PKCOLUMN_NAME", pkColumnName);
        res.put("FKCOLUMN_NAME", fkColumnName);
        res.put("FK_NAME", fkName);
        return res;
    }


    /**
     * Opens its own connection on every call and returns true when getSchemas yields at least one
     * row. Util.rte wraps the checked SQLException for the lambda.
     */
    public static boolean supportSchemas( DbInterface db ) {
        return (boolean) Util.rte(() -> {
            try( Connection c = db.getDbConnection();
                 ResultSet rs = c.getMetaData().getSchemas() ) {

                return rs.next();
            }
        });
    }

    /**
     * Reads all remaining rows into a new list, with labels upper-cased: "table_name" becomes
     * "TABLE_NAME". rs is not closed here; the caller's try-with-resources does that.
     */
    private static List<Map<String, Object>> rsToList(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();

        List<Map<String, Object>> results = new ArrayList<>();
        while(rs.next()) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= columns; i++) {
                row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
            }
            results.add(row);
        }
        return results;
    }


    /**
     * Turns primary-key field nodes into getPrimaryKeys-like rows by cutting the node id apart.
     * For "dataPlatform:crm.schema:sales.dataset:orders.class:orders..." this yields platform
     * "crm", schema "sales" and dataset "orders". A row is kept only when platform and schema both
     * match exactly.
     */
    private List<Map<String, Object>> pkMapper(List<SchemaModel> classInfo, String interfaceName, String schema)  {
        List<Map<String, Object>> result = new ArrayList<>();
        for (SchemaModel classModel : classInfo) {
            if(!classModel.getType().equals(NodeType.field.name())) continue;
            final String id = classModel.getId();

            final String dataPlatform = id.split("dataPlatform:")[1].split("\\.schema")[0];
            final String schemaName = id.split("schema:")[1].split("\\.dataset")[0];
            final String datasetName = id.split("dataset:")[1].split("\\.class")[0];
            if (dataPlatform.equals(interfaceName) && schema.equals(schemaName)) {
                Map<String, Object> res =  new HashMap<>();
                // POSITION carries the ordinalPosition property as a string, and COLUMN_NAME is
                // the node's name.
                res.put("POSITION",  ParamConvertor.toString(classModel.getProperties().get("ordinalPosition").getValue()));
                res.put("TABLE_SCHEM", schemaName );
                res.put("TABLE_NAME", datasetName);
                res.put("COLUMN_NAME", classModel.getName());
                result.add(res);
            }

        }
        return result;
    }


    /**
     * Only "short" matches, in any letter case; null or empty means full mode.
     */
    public static boolean isShortResponseMode(String response_mode) {
        return !Util.isEmpty(response_mode)  && response_mode.equalsIgnoreCase("short");
    }

    /**
     * Shapes a dataset node like a JDBC getTables row.
     * "dataPlatform:crm.schema:sales.dataset:orders" gives TABLE_NAME "orders", taken from after
     * "dataset:". It gives TABLE_SCHEMA "sales", the second dot-separated segment with "schema:"
     * removed.
     */
    private Map<String, Object> nodeToMap(SchemaModel s) {
        Map<String, Object> res = new HashMap<>();
        res.put("TABLE_CAT", "");
        res.put("TABLE_NAME", s.getId().substring(s.getId().indexOf(NodeType.dataset.name() + ":") + ((NodeType.dataset.name() + ":").length())));
        res.put("SELF_REFERENCING_COL_NAME", "");
        res.put("TABLE_SCHEMA", s.getId().split("\\.")[1].replace(NodeType.schema.name() + ":", ""));
        res.put("TYPE_SCHEM", "");
        res.put("TABLE_TYPE", "table");
        // REMARKS takes the first property named "description" in any letter case, or "" when
        // there is none.
        res.put("REMARKS", s.getProperties().entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase("description")).map(Map.Entry::getValue).map(Property::getValue).findFirst().orElse(""));
        res.put("REF_GENERATION", "");
        res.put("TYPE_NAME", "");
        // These two removals change the node's own property map before its remaining values are
        // copied under "Properties".
        s.getProperties().remove("notes");
        s.getProperties().remove("updatedBy");
        res.put("Properties", new HashMap<>(s.getProperties().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getValue()))));
        return res;
    }


    /**
     * Converts graph nodes into column descriptions. Only nodes carrying sourceEntityType count as
     * columns. Here the shortMode flag disables the id-prefix filter, so every column under the
     * root is kept. Columns are ordered by ordinalPosition, and nodes without one sort last as
     * Integer.MAX_VALUE. A non-numeric position throws NumberFormatException.
     */
    private static List<ExtendedMetaDataInfo> classMetadata(List<SchemaModel> classInfo, boolean shortMode, String classPrefix) {
        return classInfo.stream()
                .filter(classModel -> classModel.getProperties().containsKey("sourceEntityType"))
                .filter(classModel -> shortMode || classModel.getId().startsWith(classPrefix))
                .sorted(Comparator.comparingInt(model -> {
                    Property ordinalPositionProp = model.getProperties().get("ordinalPosition");
                    if (ordinalPositionProp != null) {
                        Object ordinalPositionValue = ordinalPositionProp.getValue();
                        return Integer.parseInt(ordinalPositionValue.toString());
                    }
                    return Integer.MAX_VALUE;
                }))
                .map(classModel -> {
                    final String sourceEntityType = ParamConvertor.toString(classModel.getProperties().get("sourceEntityType").getValue());

                            Property columnSizeProp = classModel.getProperties().get("columnSize");
                            Object columnSizeValue = (columnSizeProp != null) ? columnSizeProp.getValue() : null;

                            // Nullability is true only when sourceNullable reads exactly "TRUE". A
                            // missing description becomes "", and the size goes through
                            // getFieldSize.
                            return new ExtendedMetaDataInfo(ParamConvertor.toString(classModel.getName()),
                                    ParamConvertor.toString(classModel.getProperties().get("sqlDataType").getValue()),
                                    ParamConvertor.toString(classModel.getProperties().get("sourceDataType").getValue()),
                                    ParamConvertor.toString(classModel.getProperties().get("sourceNullable").getValue()).equals("TRUE"),
                                    classModel.getProperties().containsKey("description") ? ParamConvertor.toString(classModel.getProperties().get("description").getValue()) : "",

                                    sourceEntityType,
                                    getFieldSize(columnSizeValue), 10);
                        } )

                .collect( Collectors.toList() );

    }


    @SuppressWarnings("ConstantConditions")
    private static int getFieldSize(Object columnSize) {
        int size = 0;
        if (columnSize == null)
            return size;
        var sizeS = ParamConvertor.toString(columnSize);
        if (sizeS.isEmpty())
            return size;
        try {
            size = Integer.parseInt(sizeS);
        } catch (NumberFormatException e) {
            // non-numeric size is reported as 0
        }
        return size;
    }

    /**
     * Maps getColumns-style rows to ExtendedMetaDataInfo. COLUMN_NAME is required. Each other
     * column is read only if present, otherwise defaulted: type fields to null, nullable to true,
     * size and digits to 0. getInt returns 0 for a SQL NULL size.
     */
    private static List<ExtendedMetaDataInfo> rsToMetadataJDBC(ResultSet rs) throws SQLException {
        List<ExtendedMetaDataInfo> results = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();

        while(rs.next()) {
            ExtendedMetaDataInfo colRow = new ExtendedMetaDataInfo(
                    rs.getString("COLUMN_NAME"),
                    isColExists(md, "DATA_TYPE")? ParamConvertor.toString(rs.getObject("DATA_TYPE")):null,
                    isColExists(md, "TYPE_NAME")? rs.getString("TYPE_NAME") : null,
                    isColExists(md, "NULLABLE")? ParamConvertor.toBool(rs.getObject("NULLABLE")) : true,
                    isColExists(md, "REMARKS")? rs.getString("REMARKS") : null,
                    isColExists(md, "COLUMN_DEF")? rs.getObject("COLUMN_DEF") : null,
                    isColExists(md, "COLUMN_SIZE")? rs.getInt("COLUMN_SIZE") : 0,
                    isColExists(md, "DECIMAL_DIGITS")? toInt(rs.getString("DECIMAL_DIGITS")) : 0
            );
            results.add(colRow);
        }
        return results;
    }

    /**
     * Case-insensitive scan of the column labels. It runs once per optional column for each row.
     */
    private static boolean isColExists(ResultSetMetaData md, String columnName ) throws SQLException {
        int numCol = md.getColumnCount();
        for( int i=1; i<=numCol; i++ ) {
            if( md.getColumnLabel(i).equalsIgnoreCase(columnName) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * A SQL NULL DECIMAL_DIGITS arrives as null and becomes 0. Non-numeric text throws
     * NumberFormatException.
     */
    private static Integer toInt(Object v) {
        if( v == null ) {
            return 0;
        }
        return Integer.parseInt(String.valueOf(v));
    }


}
