package com.jaltenor.cdbms.lut;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.exception.BroadwayException;
import com.jaltenor.cdbms.events.EventType;
import com.jaltenor.cdbms.execution.Execution;
import com.jaltenor.cdbms.finder.refactor.IidfFileUtils;
import com.jaltenor.cdbms.lut.map.ParserMap;
import com.jaltenor.cdbms.lut.xml.LoadLutypeFromZip;
import com.jaltenor.cdbms.securityProfiles.LuSecurityProfiles;
import com.jaltenor.cdbms.shared.GlobalSettingsDao;
import com.jaltenor.cdbms.shared.GlobalSettingsDaoFactory;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.cache.CacheLocationType;
import com.jaltenor.fabric.fabricdb.metadata.Column;
import com.jaltenor.fabric.fabricdb.metadata.FKConstraint;
import com.jaltenor.fabric.fabricdb.metadata.Index;
import com.jaltenor.fabric.fabricdb.metadata.IndexColumn;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.fabricdb.metadata.Table;
import com.jaltenor.fabric.fabricdb.metadata.Type;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.graphIt.pool.GraphitPool;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * A deployed Logical Unit type: its schemas, tables (LUDB objects), populations, functions,
 * globals, jobs, parsers and sync settings. The deployed types are looked up by name through the
 * lookup functions installed at boot.
 */
public class LUType {

    private static volatile Function<String, LUType> luTypeByName;
    private static volatile Supplier<Collection<String>> luTypeList;

    public String luName;
    public String projectName;
    public String projectVersion;
    public boolean isRef;
    public long versionTimestamp;
    public long lastSyncTimestamp;
    public boolean deleteEntityIfNotExists;
    public CacheLocationType cacheLocationType;
    public String storage;
    public Collection<FunctionDef> mdbFunctions = new ArrayList<>();
    public Set<String> refSchemas = new LinkedHashSet<>();
    public Map<EventType, List<String>> events = new HashMap<>();
    public Map<String, LudbObject> ludbObjects = new LinkedHashMap<>();
    /** Table name to the key of its object in {@link #ludbObjects}. */
    public Map<String, String> ludbTables = new LinkedHashMap<>();
    public LudbColumn ludbEntityIDColumnObject = new LudbColumn();
    public LuIidFinderProp iidProp = new LuIidFinderProp();
    public List<Enrichment> ludbEnrichmentItems = new ArrayList<>();
    public Map<String, String> ludbGlobals = new HashMap<>();
    public LuSecurityProfiles securityProfiles = new LuSecurityProfiles(List.of());
    public Map<String, Map<String, List<LudbRelationInfo>>> ludbPhysicalRelations = new HashMap<>();
    public Map<String, ParserMap> ludbParserMap = new HashMap<>();
    public List<LudbJobs.LudbJob> ludbUserJobs = new ArrayList<>();
    public Map<String, LudbEntityInclusion> ludbEntityInclusions = new HashMap<>();
    /** The reference (common) tables the LU's populations read. */
    public Set<String> referenceTables = new LinkedHashSet<>();
    public RootObjectInfo rootObjectInfo;
    private long version;
    private static volatile String lastDeployLu;
    private final SyncProperties syncProperties = new SyncProperties();
    private final Map<String, FunctionDef> ludbFunctions = new LinkedHashMap<>();
    private final Map<String, String> globalDefaults = new HashMap<>();
    /** The other files of the LU's package (flows, graphit, reports), by their path in it. */
    private final Map<String, byte[]> packageFiles = new TreeMap<>();
    private boolean localDeploy;
    private volatile Broadway broadway;
    private volatile GraphitPool graphitPool;

    public LUType(String luName, long version) {
        this.luName = luName;
        this.version = version;
        this.versionTimestamp = version;
        this.isRef = "k2_ref".equalsIgnoreCase(luName);
        this.cacheLocationType = CacheLocationType.Default;
    }

    public static void setLuTypeByName(Function<String, LUType> byName) {
        luTypeByName = byName;
    }

    public static void setLuTypeList(Supplier<Collection<String>> list) {
        luTypeList = list;
    }

    public static Function<String, LUType> getLuTypeByName() {
        return luTypeByName;
    }

    public static Supplier<Collection<String>> getLuTypeList() {
        return luTypeList;
    }

    public static LUType getTypeByName(String name) {
        return luTypeByName.apply(name);
    }

    /**
     * Loads an LU type from its jar (ludb.jar, its function classes) and its package (ludbXMLs.zip,
     * see {@link LoadLutypeFromZip}); the jar must stay in place while the type is used.
     */
    public static LUType create(String jarPath, String zipPath, String luName, long version) throws Exception {
        URL jar = Util.isEmpty(jarPath) ? null : new File(jarPath).toURI().toURL();
        return create(jar == null ? new URL[0] : new URL[]{jar}, zipPath, luName, version);
    }

    /** Loads an LU type from the bytes of its jar and its project data (a local studio deploy). */
    public static LUType create(byte[] jarBytes, String zipPath, String luName, long version) throws Exception {
        Path jar = Files.createTempFile("ludb-" + luName, ".jar");
        jar.toFile().deleteOnExit();
        Files.write(jar, jarBytes);
        LUType lu = create(jar.toString(), zipPath, luName, version);
        lu.localDeploy = true;
        return lu;
    }

    private static LUType create(URL[] jar, String zipPath, String luName, long version) throws Exception {
        LUType lu;
        try (LoadLutypeFromZip loader = new LoadLutypeFromZip(new File(zipPath), luName, version)) {
            lu = loader.load();
            try (Stream<Path> files = Files.walk(loader.getLuFile().getParentFile().toPath())) {
                Path dir = loader.getLuFile().getParentFile().toPath();
                for (Path f : files.filter(Files::isRegularFile).toList()) {
                    String name = dir.relativize(f).toString().replace(File.separatorChar, '/');
                    if (!name.equals(LoadLutypeFromZip.LU_FILE) && !name.equals(LoadLutypeFromZip.PROJECT_FILE)) {
                        lu.packageFiles.put(name, Files.readAllBytes(f));
                    }
                }
            }
        }
        ClassLoader classes = new URLClassLoader("ludb-" + luName, jar, LUType.class.getClassLoader());
        for (FunctionDef f : lu.ludbFunctions.values()) {
            f.resolve(classes);
        }
        return lu;
    }

    public static void deployGlobalsOnGlobalEnv(String environment) {
        Supplier<Collection<String>> list = luTypeList;
        deployGlobalsOnGlobalEnv(environment, list == null ? List.of() : list.get().stream().map(LUType::getTypeByName).toList());
    }

    /**
     * Sets each LU's globals to their defaults, then the environment's values, then the values
     * stored with SET_GLOBAL.
     */
    public static void deployGlobalsOnGlobalEnv(String environment, List<LUType> luTypes) {
        Map<String, String> envGlobals = InterfacesManager.getInstance().getEnvironmentGlobals(environment);
        for (LUType lu : luTypes) {
            Map<String, String> values = new HashMap<>(lu.globalDefaults);
            envGlobals.forEach((k, v) -> values.computeIfPresent(k, (key, old) -> v));
            GlobalSettingsDaoFactory.getDao().getSettings(GlobalSettingsDao.GlobalSettingName.GLOBAL, lu.luName)
                    .forEach((k, v) -> values.computeIfPresent(k, (key, old) -> v));
            synchronized (lu.ludbGlobals) {
                lu.ludbGlobals.clear();
                lu.ludbGlobals.putAll(values);
            }
        }
    }

    public static void setLastDeployLu(String luName) {
        lastDeployLu = luName;
    }

    /** The LU deployed last on this node (not the reference LU), or null. */
    public static String getLastDeployLu() {
        return lastDeployLu;
    }

    /** Removes this node's instance-finder files of the LU. */
    public static void removeIidFinder(String luName) {
        Util.rte(() -> FileUtils.deleteDirectory(IidfFileUtils.filesDir(luName).toFile()));
    }

    /** Removes this node's files of the LU's deployed version (all its versions when null). */
    public static void cleanResources(String luName, Long version) {
        LUTypeFactoryImpl.getInstance().cleanArtifacts(luName, version);
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    /**
     * The LU's micro-DB schema: its tables, their columns and keys, and the other indexes; for the
     * reference LU, one common schema per schema its tables name.
     */
    public List<Schema> schemas() {
        Map<String, List<Table>> tablesBySchema = new LinkedHashMap<>();
        Map<String, List<Index>> indicesBySchema = new LinkedHashMap<>();
        for (LudbObject o : ludbObjects.values()) {
            String schema = isRef ? o.schemaName : Utils.getSchemaName(luName);
            List<Table> tables = tablesBySchema.computeIfAbsent(schema, k -> new ArrayList<>());
            List<Index> indices = indicesBySchema.computeIfAbsent(schema, k -> new ArrayList<>());
            Set<String> pk = new HashSet<>();
            List<LudbIndex> local = o.indexes == null ? List.of() : o.indexes.localIndexes;
            local.stream().filter(i -> i.pk).forEach(i -> pk.addAll(i.columns));
            Column[] columns = o.ludbColumnMap.values().stream().map(c -> new Column(c.name, columnType(c.columnType), c.originalColumnDataLength,
                    c.mandatory, pk.contains(c.name), c.columnDefaultValue)).toArray(Column[]::new);
            tables.add(new Table(o.ludbObjectName, columns, o.fullTextSearch, new FKConstraint[0]));
            local.stream().filter(i -> !i.pk).forEach(i -> indices.add(new Index(o.ludbObjectName + "_" + String.join("_", i.columns),
                    i.columns.stream().map(c -> new IndexColumn(c, true)).toArray(IndexColumn[]::new), Boolean.TRUE.equals(i.unique), o.ludbObjectName)));
        }
        if (tablesBySchema.isEmpty() && !isRef) {
            tablesBySchema.put(Utils.getSchemaName(luName), List.of());
        }
        // The views of the security profiles replace their tables for the users holding them.
        Map<String, String> views = new LinkedHashMap<>();
        securityProfiles.getSecurityProfilesInfo().forEach(i -> views.put(i.getViewName(), i.getViewQuery()));
        return tablesBySchema.entrySet().stream().map(e -> new Schema(e.getKey(), e.getValue().toArray(Table[]::new),
                indicesBySchema.getOrDefault(e.getKey(), List.of()).toArray(Index[]::new), views.keySet().toArray(String[]::new), views, isRef)).toList();
    }

    private static Type columnType(String type) {
        String t = type == null ? "" : type.toUpperCase();
        if (t.contains("INT")) {
            return Type.INTEGER;
        }
        return t.contains("REAL") || t.contains("FLOA") || t.contains("DOUB") || t.contains("NUM") || t.contains("DEC") ? Type.REAL : Type.TEXT;
    }

    public boolean isRef() {
        return isRef;
    }

    public boolean isWs() {
        return Utils.isWS(luName);
    }

    public boolean getProactiveIndicator() {
        return iidProp.proactiveIndicator;
    }

    public long getVersion() {
        return version;
    }

    /** Whether the schema was changed by a deploy after the given time. */
    public boolean hasNewerSchema(long timestamp) {
        return versionTimestamp > timestamp;
    }

    /** Re-reads the LU's globals (defaults, environment, SET_GLOBAL values). */
    public void reloadForGlobals() {
        deployGlobalsOnGlobalEnv(InterfacesManager.getInstance().getActiveEnvironment(), List.of(this));
    }

    /** Registers the LU's DB functions as SQL functions on the session's micro-DB connection. */
    public void applyLudbFunctions(FabricSession session) {
        for (FunctionDef f : mdbFunctions) {
            session.connection().function(f.getName().value, args -> Util.rte(() -> f.invoke(null, args)), f.getMethod().getParameterTypes());
        }
    }

    /** Splits an instance id into the schema it lives in and the instance id proper. */
    public TableSchema parseLuTableSchema(String iid) {
        return isRef ? new TableSchema(iid, luName) : new TableSchema(Utils.getSchemaName(luName) + "." + iid);
    }

    /** The security profiles the LU defines (lu.xml {@code <SecurityProfile>}). */
    public LuSecurityProfiles getSecurityProfiles() {
        return securityProfiles;
    }

    /** The table name as the LU spells it (case-insensitive match, with or without its schema); else as given. */
    public String getCasedTableName(String tableName) {
        for (LudbObject o : ludbObjects.values()) {
            if (o.ludbObjectName.equalsIgnoreCase(tableName)) {
                return o.ludbObjectName;
            }
            if (o.schemaAndTableName != null && o.schemaAndTableName.equalsIgnoreCase(tableName)) {
                return o.schemaAndTableName;
            }
        }
        return tableName;
    }

    public String schemaTable(String schema, String table) {
        return getCasedTableName(TableSchema.concat(schema, table));
    }

    /**
     * The candidate object names of a table name, most specific first; for the reference LU, the
     * schema-qualified names of its tables that match the name (with or without schema), or the
     * name as given when none does.
     */
    public List<String> normalize(String tableName) {
        if (isRef) {
            List<String> names = ludbObjects.values().stream().filter(o -> o.schemaAndTableName.equalsIgnoreCase(tableName)
                    || o.ludbObjectName.equalsIgnoreCase(tableName)).map(o -> o.schemaAndTableName).toList();
            return names.isEmpty() ? List.of(tableName) : names;
        }
        String table = TableSchema.parseTableName(tableName);
        return tableName.equals(table) ? List.of(TableSchema.concat(Utils.getSchemaName(luName), table), table) : List.of(tableName, table);
    }

    public Map<String, Map<String, List<LudbRelationInfo>>> getLudbPhysicalRelations() {
        return ludbPhysicalRelations;
    }

    /** The LU's tables by their bare name. */
    public Map<String, LudbObject> getCompactLudbObjects() {
        Map<String, LudbObject> m = new LinkedHashMap<>();
        ludbObjects.values().forEach(o -> m.put(o.ludbObjectName, o));
        return m;
    }

    /** The enabled populations of all tables in sync order (by table relations). */
    public List<TablePopulation> getPopulationCollection() {
        return ludbObjects.values().stream().filter(TableObject.class::isInstance)
                .flatMap(o -> ((TableObject) o).getEnabledTablePopulationObjects().stream())
                .sorted(Comparator.comparingInt(TablePopulationObject::gettablePopulationOrder)).map(TablePopulation.class::cast).toList();
    }

    public TableObject getRootObject() {
        return (TableObject) ludbObjects.get(ludbEntityIDColumnObject.ludbObjectName);
    }

    public SyncProperties getSyncProperties() {
        return syncProperties;
    }

    /** The function of that name; an unknown name throws. */
    public FunctionDef getLudbFunction(String name) {
        FunctionDef f = ludbFunctions.get(name);
        if (f == null) {
            throw new IllegalArgumentException(String.format("Function %s is not defined in LU %s", name, luName));
        }
        return f;
    }

    public Map<String, FunctionDef> getLudbFunctions() {
        return ludbFunctions;
    }

    /** Adds a function (a DB function is also registered on the micro-DBs). */
    public void addFunction(FunctionDef f) {
        if (ludbFunctions.put(f.getName().value, f) != null) {
            throw new IllegalArgumentException("Function " + f.getName() + " is defined twice in LU " + luName);
        }
        if (f.getFunctionTypeValue() == FunctionDef.FunctionTypes.DB_FUNCTION) {
            mdbFunctions.add(f);
        }
    }

    /** Adds a global with its default value. */
    public void addGlobal(String name, String value) {
        globalDefaults.put(name, value);
        ludbGlobals.put(name, value);
    }

    public Object invokeFunction(String name, Object execution, Object[] args) throws Exception {
        return getLudbFunction(name).invoke(execution instanceof Execution<?, ?> e ? e : null, args);
    }

    /** A new instance of the flow (or "name.actor" run as a flow) of the LU; the caller closes it. */
    public Broadway.Flow broadwayFlow(String flowName) {
        try {
            return broadway().createFlow(flowName);
        } catch (BroadwayException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** A flow of the LU resuming from the state it reported at a recovery point. */
    public Broadway.Flow recoverBroadwayFlow(String state) {
        try {
            return broadway().recoverFlow(state);
        } catch (BroadwayException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The flow and actor files under broadway/ in the package, and the engine's core actors. */
    public BroadwayFiles broadwayFiles() {
        return new BroadwayFiles() {
            @Override
            public Stream<String> coreActorsStream() {
                return Broadway.coreActors();
            }

            @Override
            public Stream<String> getFlows(String nameFilter, boolean showCoreActors, String extension) {
                Stream<String> own = broadway().files();
                return showCoreActors ? Stream.concat(own, Broadway.coreActors()) : own;
            }
        };
    }

    /** The flow engine over the broadway/ files of the package. */
    private Broadway broadway() {
        Broadway b = broadway;
        if (b == null) {
            b = new Broadway(new Broadway.FileSource() {
                @Override
                public Stream<String> names() {
                    return folder("broadway/").stream().filter(n -> !n.contains("/"));
                }

                @Override
                public Optional<String> read(String name) {
                    return Optional.ofNullable(packageFiles.get("broadway/" + name)).map(bytes -> new String(bytes, StandardCharsets.UTF_8));
                }
            });
            broadway = b;
        }
        return b;
    }

    /** Whether the package holds broadway/{fileName}. */
    public boolean containsBroadwayFile(String fileName) {
        return packageFiles.containsKey("broadway/" + fileName);
    }

    /** The compiled graphit files under graphit/ in the package. */
    public GraphitPool graphitPool() {
        GraphitPool p = graphitPool;
        if (p == null) {
            p = new GraphitPool(this::getBytesFromGraphitFolder);
            graphitPool = p;
        }
        return p;
    }

    /** The files under graphit/ in the package. */
    public String[] getGraphitFileNames() {
        return folder("graphit/").toArray(String[]::new);
    }

    public byte[] getBytesFromGraphitFolder(String fileName) {
        return packageFiles.get("graphit/" + fileName);
    }

    /** The files under reports/ in the package. */
    public Collection<String> getReportsFileNames() {
        return folder("reports/");
    }

    /** The report file named reportName, as the report list names it (without its extension) or in full. */
    public byte[] getReportFileContent(String reportName) {
        return getReportsFileNames().stream().filter(n -> n.equals(reportName) || n.lastIndexOf('.') == reportName.length() && n.startsWith(reportName))
                .findFirst().map(n -> packageFiles.get("reports/" + n)).orElse(null);
    }

    /**
     * Loads the CSV files under mtable/ in the package as the LU's MTables (owner: the LU), in place
     * of those it had; the files are written to dir/mtable first.
     */
    public void deployMtables(Path dir) throws IOException {
        MTableDeployUtil.cleanMtables(MTableDeployUtil.getLuMtables(luName));
        Path mtables = Files.createDirectories(dir.resolve("mtable"));
        for (String name : folder("mtable/")) {
            if (!name.contains("/")) {
                Files.write(mtables.resolve(name), packageFiles.get("mtable/" + name));
            }
        }
        MTableDeployUtil.initMTableFromCsv(mtables.toFile(), luName);
    }

    private List<String> folder(String prefix) {
        return packageFiles.keySet().stream().filter(n -> n.startsWith(prefix)).map(n -> n.substring(prefix.length())).toList();
    }

    public String getKeyspaceName() {
        return Utils.keySpaceFromLuName(luName);
    }

    /** A proactive finder is asked for, but the package carries no MdbFinder.xml for it. */
    public boolean isMissingTableFromStaging() {
        return getProactiveIndicator() && !packageFiles.containsKey("MdbFinder.xml");
    }

    public boolean getIsLocalDeployLu() {
        return localDeploy;
    }

    /**
     * Sets a global of the LU on this node (null: back to its default); persist also stores it
     * as the LU's SET_GLOBAL value. Session-level values are kept by the session, not here.
     */
    public void changeGlobalValue(String name, String value, boolean sessionLevel, boolean persist) throws Exception {
        if (!globalDefaults.containsKey(name)) {
            throw new IllegalArgumentException(String.format("Global %s is not defined in LU %s", name, luName));
        }
        if (sessionLevel) {
            return;
        }
        synchronized (ludbGlobals) {
            ludbGlobals.put(name, value == null ? globalDefaults.get(name) : value);
        }
        if (persist) {
            if (value == null) {
                GlobalSettingsDaoFactory.getDao().deleteSetting("", GlobalSettingsDao.GlobalSettingName.GLOBAL, luName, name);
            } else {
                GlobalSettingsDaoFactory.getDao().updateSetting("", GlobalSettingsDao.GlobalSettingName.GLOBAL, luName, name, value);
            }
        }
    }

    /** Checks that the reference tables this LU type depends on are ready. */
    public void validateReference() {
        for (String table : referenceTables) {
            LUType ref = LUTypeFactoryImpl.getInstance().getRefType()
                    .orElseThrow(() -> new IllegalStateException(String.format("LU %s uses the reference table %s, but no reference LU is deployed", luName, table)));
            if (ref.ludbObjects.keySet().stream().noneMatch(table::equalsIgnoreCase)) {
                throw new IllegalStateException(String.format("LU %s uses the reference table %s, which the reference LU does not define", luName, table));
            }
        }
    }

    /** The instance-id finder settings of an LU type. */
    public static class LuIidFinderProp {
        public boolean enabled;
        public boolean proactiveIndicator;
        public String sourceSchema;
        public String deleteInstance;
        public int numberOfJobs;
        public int numberOfPartitions;
        public String affinity;
    }

    /** An instance group: a named query that lists the instances of the LU. */
    public static class LudbEntityInclusion {
        public Map<String, Object> dbConn = new HashMap<>();

        public Map<String, Object> getDbConn() {
            return dbConn;
        }
    }

    /** Where the root table of the LU is read from. */
    public static class RootObjectInfo {
        public String sourceDBInterface;
    }

    /** The Broadway files (flows and actors) deployed with the LU type. */
    public interface BroadwayFiles {
        Stream<String> coreActorsStream();

        Stream<String> getFlows(String nameFilter, boolean showCoreActors, String extension);
    }
}
