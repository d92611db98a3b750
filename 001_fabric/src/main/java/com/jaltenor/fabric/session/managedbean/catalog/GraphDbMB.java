/*
 * Serves the catalog over a versioned schema graph stored in Neo4j: free-text search, browsing
 * data platforms, schemas and schema details, listing versions, starting a crawler job, and
 * building CSV catalog artifacts. The graph endpoints each open their own GraphDbRepo in
 * try-with-resources, so no connection outlives a call. Browse endpoints parse the version text
 * through getVersions into a base and a compare version, where -1 means no comparison; with a
 * compare version they return a VersionedDeltaFinder difference instead of a plain listing.
 * Artifact building runs in the background: it searches field nodes and optional refersTo
 * relations, derives one shared column set, resolves foreign-key targets, writes one or several
 * CSV files, then loads them as MTables.
 */
package com.jaltenor.fabric.session.managedbean.catalog;

import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.lut.MTableDeployUtil;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.discovery.DataDiscoveryConfig;
import com.jaltenor.discovery.graph.exception.ObjectNotExistsGraphException;
import com.jaltenor.discovery.graph.neo4j.SchemaModelCollectorService;
import com.jaltenor.discovery.graph.neo4j.SchemaModelNeo4jConverter;
import com.jaltenor.discovery.graph.neo4j.SearchGraphService;
import com.jaltenor.discovery.graph.neo4j.model.SchemaVersion;
import com.jaltenor.discovery.graph.neo4j.repo.GraphDbRepo;
import com.jaltenor.discovery.graph.neo4j.repo.Neo4jRepo;
import com.jaltenor.discovery.schema.delta.VersionedDeltaFinder;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.structure.EdgeType;
import com.jaltenor.discovery.schema.structure.NodeType;
import com.jaltenor.discovery.schema.structure.SchemaModel;
import com.jaltenor.discovery.schema.structure.SchemaModelRelation;
import com.jaltenor.discovery.schema.structure.SchemaObject;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authorization.AuthorizationServices;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.managedbean.BaseFabricSessionMB;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.neo4j.driver.exceptions.ServiceUnavailableException;

public class GraphDbMB extends BaseFabricSessionMB {
    private static final Log log = Log.a(GraphDbMBHidden.class);

    @Override
    protected String[] tags() {
        return new String[]{"catalog"};
    }

    /**
     * Searches the graph at one version. The input and type lists are changed in place, so the
     * caller must pass mutable lists; adding to an immutable list throws
     * UnsupportedOperationException.
     */
    @Endpoint.webService(
            path = "catalog/{version}/search-graph",
            verb = Endpoint.MethodType.POST)
    public Object searchInGraph(@Endpoint.param(name = "version", required = true) String version,
                                @Endpoint.param(name = "input", required = true) List<String> input,
                                @Endpoint.param(name = "type", required = true) List<String> type,
                                @Endpoint.param(name = "advanced") Map<String, Object> advanced) throws Exception {
        try (GraphDbRepo graphDbRepo = new Neo4jRepo()) {
            SearchGraphService searchGraphService = new SearchGraphService(graphDbRepo);
            List<String> relationTypes = new ArrayList<>();
            Map<String, Object> relationsMap = new HashMap<>();
            // Default minimum score of 1 unless advanced supplies "score", which is then removed
            // so it is not used as a property filter.
            double score = 1D;
            // A missing advanced map becomes an empty one, so the checks and the copy into
            // relationsMap below never meet null.
            if (advanced == null) advanced = new HashMap<>();
            if (advanced.containsKey("score")) {
                score = ParamConvertor.toReal(advanced.get("score"));
                advanced.remove("score");
            }

            // No requested type means: search relations as well as every node type.
            if (type.isEmpty()) {
                type.add("relation");
                type.add("ALL");
            }
            //In case of Dataset requested, add class as well
            if (type.contains(NodeType.dataset.name())) {
                type.add(NodeType._class.toString());
            }
            // Add the relation type to the search in edges
            if (type.contains("relation")) {
                type.remove("relation");
                relationTypes.add(EdgeType.refersTo.name());
                // Copied after "score" was removed, so edge filters get the same property filters
                // without the score entry.
                relationsMap.putAll(advanced);
            }
            // An empty input list is replaced by one empty search string, because search takes the
            // list as given.
            if (input.isEmpty()) {
                input.add("");
            }
            //Default version will be latest
            boolean numeric = validateVersion(version);
            // "latest" resolves to the repo's current version; any other non-digit text has
            // already thrown in validateVersion. A digit string beyond int range passes isNumeric
            // but makes Integer.parseInt throw NumberFormatException.
            return searchGraphService.search(input, numeric ? Integer.parseInt(version) : (int) graphDbRepo.getVersion(),
                    score, type, advanced, relationTypes, relationsMap);
        }
    }

    /**
     * Returns false for "latest" in any letter case (meaning: use the current version), true for a
     * pure digit string, and throws IllegalArgumentException otherwise, e.g. "3..5" or "v2".
     */
    public boolean validateVersion(String input) throws IllegalArgumentException {
        if (input.equalsIgnoreCase("latest")) {
            return false;
        } else if (!isNumeric(input)) {
            throw new IllegalArgumentException("Invalid version input: " + input);
        }
        return true;
    }

    /**
     * True only for a non-empty string made entirely of digit characters; null, "", "-1" and "1.0"
     * all give false.
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * With a single version, lists that version's data platforms, each tagged with a "version"
     * property holding the resolved number; with a range such as "3..5", returns the delta between
     * the two versions' platform lists.
     */
    @Endpoint.webService(
            path = "catalog/{version}",
            verb = Endpoint.MethodType.GET)
    public Object getDataPlatforms(@Endpoint.param(name = "version", required = true) String version) throws Exception {
        try {
            try (GraphDbRepo graphDbRepo = new Neo4jRepo(false)) {
                long[] versions = getVersions(version, graphDbRepo);
                long baseVersion = versions[0];
                long compareVersion = versions[1];
                SchemaModelCollectorService service = new SchemaModelCollectorService(graphDbRepo, new SchemaModelNeo4jConverter());
                if (compareVersion == -1) {
                    List<SchemaModel> onlyDataPlatforms = service.getOnlyDataPlatforms(baseVersion);
                    onlyDataPlatforms.forEach((SchemaModel dp) -> dp.addProperty("version", "Data Platform Version",
                            baseVersion, 1D, "Crawler", "version", ""));
                    return onlyDataPlatforms;
                } else {
                    return compareDataPlatforms(graphDbRepo, baseVersion, compareVersion);
                }
            }
        } catch (ServiceUnavailableException | UnknownHostException e) {
            // An unreachable Neo4j gives a null response instead of an error.
            log.debug("Neo4j database is not available.");
            return null;
        }
    }

    /**
     * Lists a data platform's schemas at one version, or the schema delta for a version range.
     */
    @Endpoint.webService(
            path = "catalog/{version}/{dataPlatform}",
            verb = Endpoint.MethodType.GET)
    public Object getSchemas(@Endpoint.param(name = "version", required = true) String version,
                             @Endpoint.param(name = "dataPlatform", required = true) String dataPlatform) throws Exception {
        try {
            try (GraphDbRepo graphDbRepo = new Neo4jRepo(false)) {
                long[] versions = getVersions(version, graphDbRepo);
                long baseVersion = versions[0];
                long compareVersion = versions[1];
                SchemaModelCollectorService service = new SchemaModelCollectorService(graphDbRepo, new SchemaModelNeo4jConverter());
                if (compareVersion == -1) {
                    // A platform absent from that version yields an empty list rather than a
                    // lookup on a missing root id.
                    if (isPresent(dataPlatform, baseVersion, graphDbRepo)) {
                        return service.getOnlySchemas(String.format("%s:%s", NodeType.dataPlatform.name(), dataPlatform),
                                ParamConvertor.toInteger(baseVersion));
                    }
                    return Collections.EMPTY_LIST;
                } else {
                    return compareSchemas(graphDbRepo, dataPlatform, baseVersion, compareVersion);
                }
            }
        } catch (ServiceUnavailableException | UnknownHostException e) {
            log.debug("Neo4j database is not available.");
            return null;
        }
    }

    /**
     * Returns the object tree under one schema, or its delta across a version range, optionally
     * limited to the listed properties.
     */
    @Endpoint.webService(
            path = "catalog/{version}/{dataPlatform}/{schema}",
            verb = Endpoint.MethodType.GET)
    public Object getSchemaInfo(@Endpoint.param(name = "version", required = true) String version,
                                @Endpoint.param(name = "dataPlatform", required = true) String dataPlatform,
                                @Endpoint.param(name = "schema", required = true) String schema,
                                @Endpoint.param(name = "propertiesToInclude") String propertiesToInclude) throws Exception {
        try {
            try (GraphDbRepo graphDbRepo = new Neo4jRepo(false)) {
                // A request that does not name "latest" asks for fixed versions, so the response
                // may be cached for 31536000 seconds, one year; "latest" can change and is not
                // cached.
                if (!version.toLowerCase().contains("latest")) {
                    ((LuiContext) context()).response().setHeader("Cache-Control", "max-age=31536000");
                }
                long[] versions = getVersions(version, graphDbRepo);
                long baseVersion = versions[0];
                long compareVersion = versions[1];
                SchemaModelCollectorService service = new SchemaModelCollectorService(graphDbRepo, new SchemaModelNeo4jConverter());
                // Null means no property list was given; an empty parameter gives an empty list;
                // both are passed on as is.
                List<String> propertiesList = splitAndTrim(propertiesToInclude);
                if (compareVersion == -1) {
                    // The root id becomes "dataPlatform:<platform>.schema:<schema>". The prefix is
                    // added only on this branch, since the compare helper adds its own; adding it
                    // here for both would double it.
                    schema = NodeType.schema.name() + ":" + schema;
                    return isPresent(dataPlatform, baseVersion, graphDbRepo)
                            ? service.getByRootObject(NodeType.dataPlatform.name() + ":" + dataPlatform + "." + schema,
                            ParamConvertor.toInteger(baseVersion), propertiesList)
                            : Collections.EMPTY_LIST;
                } else {
                    return compareSchemaInfo(graphDbRepo, dataPlatform, schema, baseVersion, compareVersion, propertiesList);
                }
            }
        } catch (ServiceUnavailableException | UnknownHostException e) {
            log.debug("Neo4j database is not available.");
            return null;
        }
    }

    /**
     * Splits on commas and trims each part, e.g. " a, b " gives ["a", "b"]. Empty middle parts
     * stay ("a,,b" gives ["a", "", "b"]), while trailing empty parts are dropped by String.split.
     */
    static List<String> splitAndTrim(String propertiesToInclude) {
        if (propertiesToInclude == null) {
            return null;
        } else if (propertiesToInclude.isEmpty()) {
            return new ArrayList<>();
        } else {
            return Arrays.stream(propertiesToInclude.split(","))
                    .map(String::trim)
                    .collect(java.util.stream.Collectors.toList());
        }
    }

    /**
     * Starts the build in the background and returns true at once, so the result says nothing
     * about success; progress and failures appear only in the log.
     */
    @Endpoint.webService(
            path = "catalog/{version}/build-catalog-artifacts",
            verb = Endpoint.MethodType.GET)
    public boolean buildCatalogArtifacts(@Endpoint.param(name = "version", required = true) String version,
                                         @Endpoint.param(name = "refersTo") boolean bringRefersTo) throws Exception {

        CompletableFuture.runAsync(() -> {
            try {
                // Output goes under <projectDir>/Implementation/SharedObjects; with no project
                // directory, IllegalStateException is thrown and logged by the catch below.
                File sharedObjectsFolder = new File(Utils.projectDir().orElseThrow(IllegalStateException::new) + File.separator + "Implementation" + File.separator + "SharedObjects");
                try (GraphDbRepo graphDbRepo = new Neo4jRepo()) {
                    log.info("Build Catalog Artifacts has started");
                    SearchGraphService searchGraphService = new SearchGraphService(graphDbRepo);
                    // Here "latest" means the repo's current version; other text must parse as an
                    // int, otherwise NumberFormatException is caught and logged.
                    int v = assertLatest(version) ? (int) graphDbRepo.getVersion() : Integer.parseInt(version);
                    // Collects every field node at score 1, plus refersTo relations when
                    // bringRefersTo is set; those relations feed the refersTo column.
                    List<Object> fields = searchGraphService.search(List.of(""), v, 1D,
                            Collections.singletonList(NodeType.field.toString()), Collections.emptyMap(),
                            bringRefersTo ? Collections.singletonList(EdgeType.refersTo.toString()) : Collections.emptyList(),
                            Collections.emptyMap(), -1, -1);
                    // An empty result writes no files and skips the MTable load.
                    if (!Util.isEmpty(fields)) {
                        saveCatalogInfo(version, sharedObjectsFolder, fields);
                        log.info("Build Catalog Artifacts is in progress, Mtable creation started");
                        MTableDeployUtil.initMTableFromCsv(sharedObjectsFolder.toPath().resolve("Interfaces")
                                .resolve("Discovery").resolve("Mtable").toFile(), "@discovery");
                        log.info("Build Catalog Artifacts completed successfully");
                    }
                }
            } catch (Exception e) {
                log.error("Error occurred while building catalog artifacts: {}", e);
            }
        }).exceptionally((ex) -> {
            log.error("Error occurred while building catalog artifacts: {}", ex); // logs the exception

            return null;
        });

        return true;
    }

    /**
     * Builds the column list first and only then writes rows, so every file header matches every
     * row layout.
     */
    private void saveCatalogInfo(String version, File sharedObjectsFolder, List<Object> fields) throws Exception {
        DataDiscoveryConfig config = DataDiscoveryConfig.getInstance();
        // SPLIT_CATALOG_ARTIFACTS set to "ON" in any case gives one CSV per platform and schema;
        // any other value gives a single CSV.
        boolean splitCatalogArtifacts = "ON".equalsIgnoreCase(config.SPLIT_CATALOG_ARTIFACTS);
        // LinkedHashSet keeps insertion order and drops duplicates; these five key columns come
        // first, matching the five regex groups parsed from each field id.
        Set<String> columns = new LinkedHashSet<>(Arrays.asList("dataPlatform", "schema", "dataset", "class", "field"));
        // Number of leading columns filled from the id, not from properties.
        int skipColPrefix = columns.size();
        // Counts the columns that are not filled from properties: one for the version column and
        // one more when any relation adds "refersTo".
        AtomicInteger skipColSuffix = new AtomicInteger();
        AtomicBoolean refersToColumn = new AtomicBoolean(false);
        fields.stream()
                .forEach(s -> {
                    if (s instanceof SchemaModel) {
                        columns.addAll((((SchemaModel) s).getProperties().keySet()));
                    } else if (s instanceof SchemaModelRelation) {
                        columns.add("refersTo");
                        refersToColumn.set(true);
                    }
                });
        if (refersToColumn.get()) {
            skipColSuffix.getAndIncrement();
        }
        // "latest" is resolved to a number here, so the header reads e.g. "V12" for version 12 and
        // fillRefersToMap gets a numeric version for findById.
        if (assertLatest(version)) {
            try (GraphDbRepo graphDbRepo = new Neo4jRepo()) {
                version = String.valueOf(graphDbRepo.getVersion());
            }
        }

        columns.add(String.format("V%s", version));
        skipColSuffix.getAndIncrement();

        Map<String, BufferedWriter> writers = new HashMap<>();
        Map<String, ArrayList<Map<String, Property>>> refersToMap = fillRefersToMap(fields, version);
        // Each group takes a run of non-colon characters; with backtracking,
        // "dataPlatform:DP.schema:S.dataset:D.class:C.field:F" splits into DP, S, D, C and F.
        String s = "([^:]+(?:[#.][^:]+)*)";
        final String pattern = String.format("dataPlatform:%s\\.schema:%s\\.dataset:%s\\.class:%s.field:%s", s, s, s, s, s);
        log.info("Build Catalog Artifacts is in progress, saving catalog into csv file");
        try {
            fields.stream()
                    .filter(SchemaModel.class::isInstance)
                    .forEach(f -> {
                        SchemaObject schemaObject = (SchemaObject) f;
                        String id = schemaObject.getId();
                        Map<String, Property> properties = schemaObject.getProperties();
                        Pattern r = Pattern.compile(pattern);
                        Matcher m = r.matcher(id);
                        if (m.find()) {
                            List<String> rowData = new ArrayList<>();
                            for (int i = 1; i <= m.groupCount(); i++) {
                                rowData.add(escapeCsvValue(m.group(i)));
                            }
                            // In split mode the file name is built from the unescaped platform and
                            // schema, e.g. platform "DP" and schema "S" give
                            // catalog_field_info___DP_S.csv.
                            if (splitCatalogArtifacts) {
                                String dataPlatform = m.group(1);
                                String schema = m.group(2);
                                String fileName = String.format("catalog_field_info___%s_%s.csv", dataPlatform, schema);
                                File csv = sharedObjectsFolder.toPath().resolve("Interfaces").resolve("Discovery").resolve("Mtable").resolve(fileName).toFile();
                                // The first row for a file opens its writer and writes the header;
                                // later rows reuse it from the map.
                                BufferedWriter writer = writers.computeIfAbsent(fileName, k -> createWriter(csv, columns));
                                populateAdditionalColumns(columns, skipColPrefix, skipColSuffix, properties, rowData, refersToMap, refersToColumn, writer);
                            } else {
                                File csv = sharedObjectsFolder.toPath().resolve("Interfaces").resolve("Discovery").resolve("Mtable").resolve("catalog_field_info.csv").toFile();
                                BufferedWriter writer = writers.computeIfAbsent("catalog_field_info.csv", k -> createWriter(csv, columns));
                                populateAdditionalColumns(columns, skipColPrefix, skipColSuffix, properties, rowData, refersToMap, refersToColumn, writer);
                            }
                        } else {
                            // Field ids that do not match the pattern are logged and give no row.
                            log.info("Build Catalog Artifacts failed to parse id: " + id);
                        }
                    });
        } finally {
            // Closing flushes the buffered rows; in finally, writers opened before a failure still
            // get closed.
            for (BufferedWriter writer : writers.values()) {
                writer.close();
            }
        }
    }

    /**
     * Appends the property cells and optional refersTo cell to the key cells already in rowData,
     * then writes the whole row to the writer.
     */
    private void populateAdditionalColumns(Set<String> columns, int skipColPrefix, AtomicInteger skipColSuffix,
                                           Map<String, Property> properties, List<String> rowData, Map<String, ArrayList<Map<String, Property>>> refersToMap,
                                           AtomicBoolean refersToColumn, BufferedWriter writer) {
        // Lookup key is platform.schema.class.field, skipping the dataset cell (index 2), to match
        // the keys built in fillRefersToMap.
        String key = rowData.get(0) + "." + rowData.get(1) + "." + rowData.get(3) + "." + rowData.get(4);
        boolean foundRefersTo = false;
        // Takes the property columns between the key columns and the counted tail columns; a
        // property a field lacks becomes an empty cell, so rows keep the header's width.
        columns.stream().skip(skipColPrefix)
                .limit(columns.size() - skipColPrefix - skipColSuffix.get()).forEach(column -> {
                    String value = properties.containsKey(column) ? escapeCsvValue(properties.get(column).getValue().toString()) : "";
                    rowData.add(value);
                });
        if (!refersToMap.isEmpty() && refersToMap.containsKey(key)) {
            List<Map<String, Property>> refersTo = refersToMap.get(key);
            // Each target becomes schema.pkTableName.pkColumnName, joined with ';', e.g. two
            // references in schema S give "S.T1.ID;S.T2.ID".
            String refersToCol = refersTo.stream()
                    .map(ref -> escapeCsvValue(rowData.get(1) + "." +
                            ref.get("pkTableName").getValue() + "." +
                            ref.get("pkColumnName").getValue())).collect(Collectors.joining(";"));
            rowData.add(refersToCol);
            foundRefersTo = true;
        }

        Util.rte(() -> writer.write(String.join(",", rowData)));
        // When the file has a refersTo column but this field has no references, an extra comma
        // leaves that cell empty.
        if (refersToColumn.get() && !foundRefersTo) {
            Util.rte(() -> writer.write(","));
        }
        // The final comma closes the row with an empty cell under the version column.
        Util.rte(() -> writer.write(","));
        Util.rte(writer::newLine);
    }

    /**
     * Opens the CSV for writing from the start and writes the column names, joined by commas, as
     * the header. IOException is wrapped in RuntimeException so this can run inside
     * computeIfAbsent.
     */
    private BufferedWriter createWriter(File csv, Set<String> columns) {
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(csv));
            writer.write(String.join(",", columns));
            writer.newLine();
            return writer;
        } catch (IOException e) {
            throw new RuntimeException("Failed to create writer", e);
        }
    }

    /**
     * Quotes a value holding a comma, quote or newline and doubles its inner quotes, e.g. a"b,c
     * becomes "a""b,c"; other values pass unchanged. The value must not be null.
     */
    private String escapeCsvValue(String value) {
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            value = value.replace("\"", "\"\"");
            value = "\"" + value + "\"";
        }
        return value;
    }

    /**
     * Maps platform.schema.table.column of a foreign-key column to the property maps of the
     * relations that start from it, so field rows can list their targets.
     */
    private static Map<String, ArrayList<Map<String, Property>>> fillRefersToMap(List<Object> fields,
                                                                                 String finalVersion) {
        // Keys ignore case: the crawler writes the fk table and column names upper-cased.
        Map<String, ArrayList<Map<String, Property>>> refersToMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Same id grammar as for fields, but the fifth segment is refersTo:..., so group 4 is the
        // class the relation starts from.
        String s = "([^:]+(?:[#.][^:]+)*)";
        String pattern = String.format("dataPlatform:%s\\.schema:%s\\.dataset:%s\\.class:%s.refersTo:%s", s, s, s, s, s);
        fields.stream()
                .filter(SchemaModelRelation.class::isInstance)
                .forEach(f -> {
                    SchemaModelRelation schemaObject = (SchemaModelRelation) f;
                    String id = schemaObject.getId();
                    Pattern r = Pattern.compile(pattern);
                    Matcher m = r.matcher(id);
                    if (m.find()) {
                        String dataPlatFormAndSchema = m.group(1) + "." + m.group(2);
                        // Reads the full relation properties (fk and pk table and column names)
                        // from the graph at that version; this opens a new repo for each relation.
                        Map<String, Property> props = Util.rte(() -> getPkProps(id, finalVersion));
                        String fkColumnName = ParamConvertor.toString(props.get("fkColumnName").getValue());
                        String fkTableName = ParamConvertor.toString(props.get("fkTableName").getValue());
                        // A composite key stores its columns as "A;B", so each column gets its own
                        // entry keyed by fkTableName, all sharing the same properties map.
                        if (fkColumnName.contains(";")) {
                            Arrays.asList(fkColumnName.split(";")).forEach(fk -> {
                                String compositeKey = dataPlatFormAndSchema + "." + fkTableName + "." + fk;
                                refersToMap.computeIfAbsent(compositeKey, k -> new ArrayList<>())
                                        .add(props);
                            });
                        } else {
                            // A single-column key uses the class taken from the id as the table
                            // part, together with fkColumnName.
                            String key = dataPlatFormAndSchema + "." + m.group(4) + "." + fkColumnName;
                            refersToMap.computeIfAbsent(key, k -> new ArrayList<>())
                                    .add(props);
                        }
                    } else {
                        log.info("buildCatalogArtifacts fillRefersToMap failed to parse id: " + id);
                    }
                });
        return refersToMap;
    }

    /**
     * Loads one object by id at the given numeric version and returns its properties, using a repo
     * opened just for this call.
     */
    private static Map<String, Property> getPkProps(String id, String finalVersion) throws Exception {
        try (GraphDbRepo graphDbRepo = new Neo4jRepo()) {
            SchemaModelCollectorService service = new SchemaModelCollectorService(graphDbRepo, new SchemaModelNeo4jConverter());
            SchemaObject byId = service.findById(id, ParamConvertor.toInteger(finalVersion));
            return byId.getProperties();
        }
    }

    /**
     * Returns {base, compare}, with compare -1 when no comparison is asked. Examples: "latest"
     * gives {current, -1}, "7" gives {7, -1}, "3..5" gives {3, 5}, "3..latest" gives {3, current},
     * and "3.." splits to ["3"] and gives {3, -1}.
     */
    static long[] getVersions(String version, GraphDbRepo graphDbRepo) {
        long[] versions = new long[2];
        if (assertLatest(version)) {
            versions[0] = graphDbRepo.getVersion();
            versions[1] = -1;
        } else if (Pattern.compile("\\.{2,}").matcher(version).find()) {
            String[] arr = version.split("\\.{2,}");
            // Only dots, e.g. "..", split into no parts and are rejected.
            if (arr.length == 0) {
                throw new IllegalArgumentException("‘version’ should be populated in the following formats: latest / <X> / <X>..<Y> / <X>..latest / latest..<Y>");
            } else if (assertLatest(arr[0])) {
                versions[0] = graphDbRepo.getVersion();
            } else {
                versions[0] = convert(arr[0]);
            }
            if (arr.length > 1) {
                if (assertLatest(arr[1])) {
                    versions[1] = graphDbRepo.getVersion();
                } else {
                    versions[1] = convert(arr[1]);
                }
            } else {
                versions[1] = -1;
            }
        } else {
            versions[0] = convert(version);
            versions[1] = -1;
        }
        return versions;
    }

    /**
     * Exact match with "latest" in any letter case; "latest " with a trailing space does not
     * match.
     */
    private static boolean assertLatest(String version) {
        return version.equalsIgnoreCase("latest");
    }

    /**
     * Non-numeric text makes Double.parseDouble throw NumberFormatException before the NaN check;
     * the text "NaN" parses to NaN and is rejected with the format message.
     */
    public static long convert(String version) {
        if (!Double.isNaN(Double.parseDouble(version))) {
            return ParamConvertor.toInteger(version);
        }
        throw new IllegalArgumentException("‘version’ should be populated in the following formats: latest / <X> / <X>..<Y> / <X>..latest / latest..<Y>");
    }

    /**
     * Checks the name against every data platform at that version by exact, case-sensitive id
     * comparison with "dataPlatform:<name>".
     */
    private boolean isPresent(String interfaceName, long version, GraphDbRepo graphDbRepo) {
        return graphDbRepo.getAllDataPlatforms(version).stream().anyMatch(d -> d.getId().equals(NodeType.dataPlatform.name() + ":" + interfaceName));
    }

    /**
     * Lists every stored version with its date, newest version number first, or null when Neo4j is
     * unreachable.
     */
    @Endpoint.webService(
            path = "catalog",
            verb = Endpoint.MethodType.GET)
    public Object getAllVersions() throws Exception {
        try {
            try (GraphDbRepo graphDbRepo = new Neo4jRepo(false)) {
                List<SchemaVersion> versions = graphDbRepo.getVersions();
                // Each date is turned into epoch milliseconds through
                // Timestamp.valueOf(...).getTime().
                return versions.stream()
                        .map(v -> new VersionEntry(v.getVersion(),
                                Timestamp.valueOf(v.getDate()).getTime()))
                        .sorted(Comparator.comparingLong(VersionEntry::version).reversed())
                        .collect(Collectors.toList());
            }
        } catch (ServiceUnavailableException | UnknownHostException e) {
            log.debug("Neo4j database is not available.");
            return null;
        }
    }

    /**
     * Version number with its creation time in epoch milliseconds.
     */
    public record VersionEntry(long version, long timestamp) {
    }

    /**
     * Starts a discovery crawler job for one data platform and returns the job's generated id.
     */
    @Endpoint.webService(
            path = "catalog/start-crawler-job",
            verb = Endpoint.MethodType.GET)
    public String startCrawlerJob(@Endpoint.param(name = "dataPlatform", required = true) String dataPlatform) throws SQLException {
        String crawlerUid = UUID.randomUUID().toString();
        Map<String, String> args = new HashMap<>();
        FabricSession session = ((LuiContext) context()).connection().unwrap(FabricSession.class);
        // The caller's session scope is serialized into the job arguments under "session_scope".
        args.put("session_scope", session.serialize(Session.SerializeProperties.SCOPE));
        JobsApi.start(JobEntity.JobType.DISCOVERY_CRAWLER, dataPlatform, crawlerUid, args, null, null, true);
        return crawlerUid;
    }

    public record StatusEntry(String status, String message) {
    }

    public record RankEntry(String dataset, double score) {
    }

    /**
     * Delta between two versions' data-platform lists.
     */
    public Object compareDataPlatforms(GraphDbRepo graphDbRepo, long baseVersion, long compareVersion) {
        long maxVersion = graphDbRepo.getVersion();
        // Rejects a compare version above the current one, e.g. "3..9" with current version 7
        // throws "Compare version (9) is greater than max version (7)".
        if (compareVersion > maxVersion) {
            throw new IllegalArgumentException(String.format("Compare version (%s) is greater than max version (%s)",
                    compareVersion, maxVersion));
        }
        SchemaModelCollectorService service = new SchemaModelCollectorService(graphDbRepo, new SchemaModelNeo4jConverter());
        List<SchemaModel> v1 = service.getOnlyDataPlatforms(baseVersion);
        List<SchemaModel> v2 = service.getOnlyDataPlatforms(compareVersion);
        VersionedDeltaFinder finder = new VersionedDeltaFinder();
        return finder.calculateDifference(v1, v2);
    }

    /**
     * Delta between one platform's schema lists at two versions.
     */
    public Object compareSchemas(GraphDbRepo graphDbRepo, String dataPlatform, long baseVersion, long compareVersion) {
        long maxVersion = graphDbRepo.getVersion();
        if (compareVersion > maxVersion) {
            throw new IllegalArgumentException(String.format("Compare version (%s) is greater than max version (%s)",
                    compareVersion, maxVersion));
        }
        List<SchemaModel> v1 = getSchemas(graphDbRepo, baseVersion, dataPlatform);
        List<SchemaModel> v2 = getSchemas(graphDbRepo, compareVersion, dataPlatform);
        VersionedDeltaFinder finder = new VersionedDeltaFinder();
        return finder.calculateDifference(v1, v2);
    }

    /**
     * Delta between one schema's object trees at two versions, limited to the given properties;
     * the same list goes to both the collector and the delta finder.
     */
    public Object compareSchemaInfo(GraphDbRepo graphDbRepo, String dataPlatform, String schema, long baseVersion,
                                    long compareVersion, List<String> paramsList) {
        long maxVersion = graphDbRepo.getVersion();
        if (compareVersion > maxVersion) {
            throw new IllegalArgumentException(String.format("Compare version (%s) is greater than max version (%s)",
                    compareVersion, maxVersion));
        }
        List<SchemaModel> v1 = getByRootObject(graphDbRepo, baseVersion, dataPlatform, schema, paramsList);
        List<SchemaModel> v2 = getByRootObject(graphDbRepo, compareVersion, dataPlatform, schema, paramsList);
        VersionedDeltaFinder finder = new VersionedDeltaFinder();
        return finder.calculateDifference(v1, v2, paramsList);
    }

    /**
     * Schemas of a platform at one version; a platform missing in that version gives an empty
     * list, so a comparison still works when it exists on only one side.
     */
    private List<SchemaModel> getSchemas(GraphDbRepo graphDbRepo, long version, String dataPlatform) {
        SchemaModelCollectorService service = new SchemaModelCollectorService(graphDbRepo, new SchemaModelNeo4jConverter());
        try {
            return service.getOnlySchemas(NodeType.dataPlatform.name() + ":" + dataPlatform, version);
        } catch (ObjectNotExistsGraphException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Object tree under "dataPlatform:<platform>.schema:<schema>" at one version; a missing root
     * gives an empty list, as in getSchemas.
     */
    private List<SchemaModel> getByRootObject(GraphDbRepo graphDbRepo, long version, String dataPlatform,
                                              String schema, List<String> paramsList) {
        SchemaModelCollectorService service = new SchemaModelCollectorService(graphDbRepo, new SchemaModelNeo4jConverter());
        try {
            return service.getByRootObject(String.format("%s:%s.%s:%s", NodeType.dataPlatform.name(), dataPlatform, NodeType.schema.name(), schema), version, paramsList);
        } catch (ObjectNotExistsGraphException e) {
            return new ArrayList<>();
        }
    }

    public boolean authorize(AuthenticatedUser user) {
        if (user == null) {
            return true;
        }

        // Checks the user through the default authorization with the single permission "%ALL%".
        return AuthorizationServices.instance().defaultAuth().authorize(user, new String[]{"%ALL%"});
    }
}
