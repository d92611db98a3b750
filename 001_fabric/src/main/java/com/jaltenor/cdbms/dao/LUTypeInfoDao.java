package com.jaltenor.cdbms.dao;

import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.map.ParserMap;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.internalDb.InternalDb;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * System DB access to the deployed LU types: their stored versions (jar and project zip), their
 * schemas and their parser maps.
 */
public class LUTypeInfoDao {
    public static LUTypeInfoDao instance = new LUTypeInfoDao();

    /**
     * The last stored version of an LU type; null from {@link #getLastLutVersion} when the type was
     * never deployed.
     */
    public static class LutypeVersion {
        public final long version;

        public LutypeVersion(long version) {
            this.version = version;
        }
    }

    /**
     * A stored LU type version and the web-service methods it was deployed with.
     */
    public static class LutypeInfoData {
        public final long version;
        private final Collection<String> methods;

        public LutypeInfoData(long version, Collection<String> methods) {
            this.version = version;
            this.methods = methods;
        }

        public Collection<String> methods() {
            return methods;
        }
    }

    /**
     * The jar and package of a stored version, and the times of the last deploys up to it that
     * changed the schema and that asked for a sync (0 for none).
     */
    public record LutypeArtifacts(long version, byte[] jar, byte[] zip, Collection<String> wsMethods, long schemaChangeTime, long syncRequestTime) {
    }

    private static String table() {
        return ClusterUtil.getCdbmsKeyspace() + ".lut_versions";
    }

    public LutypeVersion getLastLutVersion(String luName) {
        return InternalDb.instance.execute("SELECT max(version) AS v FROM " + table() + " WHERE lu_name = ?", List.of(luName))
                .first().filter(r -> r.get("v") != null).map(r -> new LutypeVersion(r.getLong("v"))).orElse(null);
    }

    /**
     * The stored versions of an LU type, as decimal strings.
     */
    public Collection<String> listLutVersions(String luName) {
        return InternalDb.instance.execute("SELECT version FROM " + table() + " WHERE lu_name = ? ORDER BY version", List.of(luName))
                .stream().map(r -> String.valueOf(r.getLong("version"))).toList();
    }

    /**
     * Stores a deployed version. Only the new version's row survives a deploy, so a deploy that
     * neither changes the schema nor asks for a sync keeps the last version's times.
     */
    public void saveLuTypeVersion(String luName, long version, LutypeVersion lastVersion, InputStream jarData,
                                  InputStream zipData, boolean requireSync, boolean schemaChanged, String wsMethods) {
        byte[] jar = Util.rte(() -> jarData.readAllBytes());
        byte[] zip = Util.rte(() -> zipData.readAllBytes());
        InternalDb.instance.execute("INSERT INTO " + table() + " (lu_name, version, jar, zip, sync_time, schema_time, ws_methods) SELECT ?, ?, ?, ?, "
                        + "CASE WHEN ? THEN ? ELSE coalesce(max(sync_time), 0) END, CASE WHEN ? THEN ? ELSE coalesce(max(schema_time), 0) END, ? FROM "
                        + table() + " WHERE lu_name = ? AND version = ?",
                Arrays.asList(luName, version, jar, zip, requireSync ? 1 : 0, version, schemaChanged ? 1 : 0, version, Util.def(wsMethods, ""),
                        luName, lastVersion == null ? -1 : lastVersion.version));
    }

    /**
     * The stored jar and package of a version, or null when that version is not stored.
     */
    public LutypeArtifacts getArtifacts(String luName, long version) {
        return InternalDb.instance.execute("SELECT jar, zip, ws_methods, schema_time, sync_time FROM " + table() + " WHERE lu_name = ? AND version = ?",
                        List.of(luName, version)).first()
                .map(r -> new LutypeArtifacts(version, r.getBytes("jar", false), r.getBytes("zip", false), methods(r.getString("ws_methods")),
                        r.getLong("schema_time", 0), r.getLong("sync_time", 0))).orElse(null);
    }

    private static Collection<String> methods(String wsMethods) {
        return Util.isEmpty(wsMethods) ? List.of() : List.of(wsMethods.split(","));
    }

    /**
     * The micro-DBs live in local files, so an LU needs no system-DB keyspace of its own: nothing
     * to create.
     */
    public void createSchema(LUType luType, String suffix) {
    }

    /**
     * The names of the LU types with a stored version, in name order.
     */
    public Collection<String> listLuTypes() {
        return InternalDb.instance.execute("SELECT DISTINCT lu_name FROM " + ClusterUtil.getCdbmsKeyspace() + ".lut_versions ORDER BY lu_name", List.of())
                .stream().map(row -> row.getString("lu_name")).toList();
    }

    /**
     * Checks the parsers of a deployed LU type before their jobs start: each enabled parser that
     * names an interface needs it in the active environment. The parser jobs keep their state in
     * the jobs table, so nothing else is created.
     */
    public void prepareParserMap(Map<String, ParserMap> parserMaps) {
        for (ParserMap p : parserMaps.values()) {
            if (p.isEnabled() && !Util.isEmpty(p.interfaceName) && InterfacesManager.getInstance().getInterface(p.interfaceName) == null) {
                throw new IllegalArgumentException(String.format("Parser %s reads the interface %s, which the active environment does not define", p.name, p.interfaceName));
            }
        }
    }

    public void deleteLutype(String luName, long version) {
        InternalDb.instance.execute("DELETE FROM " + table() + " WHERE lu_name = ? AND version = ?", List.of(luName, version));
    }

    public void deleteLutype(String luName) {
        InternalDb.instance.execute("DELETE FROM " + table() + " WHERE lu_name = ?", List.of(luName));
    }

    /**
     * The stored version at that place from the newest (0 is the last deployed one), or null.
     */
    public LutypeInfoData createLutypeObject(String luName, int index) {
        return InternalDb.instance.execute("SELECT version, ws_methods FROM " + table() + " WHERE lu_name = ? ORDER BY version DESC LIMIT 1 OFFSET ?",
                List.of(luName, index)).first().map(r -> new LutypeInfoData(r.getLong("version"), methods(r.getString("ws_methods")))).orElse(null);
    }

    /**
     * The project zip stored with the last version of an LU type, or null.
     */
    public InputStream getZip(String luName) {
        return InternalDb.instance.execute("SELECT zip FROM " + table() + " WHERE lu_name = ? ORDER BY version DESC LIMIT 1", List.of(luName))
                .first().map(r -> new ByteArrayInputStream(r.getBytes("zip", false))).orElse(null);
    }
}
