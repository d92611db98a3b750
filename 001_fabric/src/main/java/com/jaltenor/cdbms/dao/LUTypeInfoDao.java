package com.jaltenor.cdbms.dao;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.map.ParserMap;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.internalDb.InternalDb;

import java.io.InputStream;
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

    public LutypeVersion getLastLutVersion(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The stored versions of an LU type, as decimal strings.
     */
    public Collection<String> listLutVersions(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    public void saveLuTypeVersion(String luName, long version, LutypeVersion lastVersion, InputStream jarData,
                                  InputStream zipData, boolean requireSync, boolean schemaChanged, String wsMethods) {
        throw new UnsupportedOperationException("gap");
    }

    public void createSchema(LUType luType, String suffix) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The names of the LU types with a stored version, in name order.
     */
    public Collection<String> listLuTypes() {
        return InternalDb.instance.execute("SELECT DISTINCT lu_name FROM " + ClusterUtil.getCdbmsKeyspace() + ".lut_versions ORDER BY lu_name", List.of())
                .stream().map(row -> row.getString("lu_name")).toList();
    }

    public void prepareParserMap(Map<String, ParserMap> parserMaps) {
        throw new UnsupportedOperationException("gap");
    }

    public void deleteLutype(String luName, long version) {
        throw new UnsupportedOperationException("gap");
    }

    public void deleteLutype(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    public LutypeInfoData createLutypeObject(String luName, int index) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The project zip stored with the last version of an LU type.
     */
    public InputStream getZip(String luName) {
        throw new UnsupportedOperationException("gap");
    }
}
