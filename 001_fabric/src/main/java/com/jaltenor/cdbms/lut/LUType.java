package com.jaltenor.cdbms.lut;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.cdbms.events.EventType;
import com.jaltenor.cdbms.lut.map.ParserMap;
import com.jaltenor.cdbms.securityProfiles.LuSecurityProfiles;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.fabricdb.cache.CacheLocationType;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.graphIt.pool.GraphitPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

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
    public Map<String, Map<String, List<LudbRelationInfo>>> ludbPhysicalRelations = new HashMap<>();
    public Map<String, ParserMap> ludbParserMap = new HashMap<>();
    public List<LudbJobs.LudbJob> ludbUserJobs = new ArrayList<>();
    public Map<String, LudbEntityInclusion> ludbEntityInclusions = new HashMap<>();
    public RootObjectInfo rootObjectInfo;
    private long version;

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

    /** Loads an LU type from its deployed jar and project data. */
    public static LUType create(String jarPath, String projectXmlData, String luName, long version) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    /** Loads an LU type from the bytes of its jar and its project data (a local studio deploy). */
    public static LUType create(byte[] jarBytes, String projectXmlData, String luName, long version) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    public static void deployGlobalsOnGlobalEnv(String environment) {
        throw new UnsupportedOperationException("gap");
    }

    public static void deployGlobalsOnGlobalEnv(String environment, List<LUType> luTypes) {
        throw new UnsupportedOperationException("gap");
    }

    public static void setLastDeployLu(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    public static void removeIidFinder(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    public static void cleanResources(String luName, Long version) {
        throw new UnsupportedOperationException("gap");
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    public List<Schema> schemas() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isRef() {
        return isRef;
    }

    public boolean isWs() {
        return Utils.isWS(luName);
    }

    public boolean getProactiveIndicator() {
        throw new UnsupportedOperationException("gap");
    }

    public long getVersion() {
        return version;
    }

    public boolean hasNewerSchema(long timestamp) {
        throw new UnsupportedOperationException("gap");
    }

    public void reloadForGlobals() {
        throw new UnsupportedOperationException("gap");
    }

    /** Registers the LU functions as SQL functions on the session's micro-DB connection. */
    public void applyLudbFunctions(FabricSession session) {
        throw new UnsupportedOperationException("gap");
    }

    /** Splits an instance id into the schema it lives in and the instance id proper. */
    public TableSchema parseLuTableSchema(String iid) {
        throw new UnsupportedOperationException("gap");
    }

    public LuSecurityProfiles getSecurityProfiles() {
        throw new UnsupportedOperationException("gap");
    }

    public String getCasedTableName(String tableName) {
        throw new UnsupportedOperationException("gap");
    }

    public String schemaTable(String schema, String table) {
        throw new UnsupportedOperationException("gap");
    }

    /** The candidate object names of a table name, most specific first. */
    public List<String> normalize(String tableName) {
        throw new UnsupportedOperationException("gap");
    }

    public Map<String, Map<String, List<LudbRelationInfo>>> getLudbPhysicalRelations() {
        return ludbPhysicalRelations;
    }

    public Map<String, LudbObject> getCompactLudbObjects() {
        throw new UnsupportedOperationException("gap");
    }

    public List<TablePopulation> getPopulationCollection() {
        throw new UnsupportedOperationException("gap");
    }

    public TableObject getRootObject() {
        throw new UnsupportedOperationException("gap");
    }

    public SyncProperties getSyncProperties() {
        throw new UnsupportedOperationException("gap");
    }

    public FunctionDef getLudbFunction(String name) {
        throw new UnsupportedOperationException("gap");
    }

    public Map<String, FunctionDef> getLudbFunctions() {
        throw new UnsupportedOperationException("gap");
    }

    public Object invokeFunction(String name, Object execution, Object[] args) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    public Broadway.Flow broadwayFlow(String flowName) {
        throw new UnsupportedOperationException("gap");
    }

    public Broadway.Flow recoverBroadwayFlow(String state) {
        throw new UnsupportedOperationException("gap");
    }

    public BroadwayFiles broadwayFiles() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean containsBroadwayFile(String fileName) {
        throw new UnsupportedOperationException("gap");
    }

    public GraphitPool graphitPool() {
        throw new UnsupportedOperationException("gap");
    }

    public String[] getGraphitFileNames() {
        throw new UnsupportedOperationException("gap");
    }

    public byte[] getBytesFromGraphitFolder(String fileName) {
        throw new UnsupportedOperationException("gap");
    }

    public Collection<String> getReportsFileNames() {
        throw new UnsupportedOperationException("gap");
    }

    public byte[] getReportFileContent(String reportName) {
        throw new UnsupportedOperationException("gap");
    }

    public String getKeyspaceName() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isMissingTableFromStaging() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean getIsLocalDeployLu() {
        throw new UnsupportedOperationException("gap");
    }

    public void changeGlobalValue(String name, String value, boolean sessionLevel, boolean persist) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    /** Checks that the reference tables this LU type depends on are ready. */
    public void validateReference() {
        throw new UnsupportedOperationException("gap");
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
