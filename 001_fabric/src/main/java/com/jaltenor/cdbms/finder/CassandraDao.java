package com.jaltenor.cdbms.finder;

import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.loader.Loader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Access of the instance finder to its cache tables in the system DB; holds the cache loader of the current
 * sync thread (threads a sync starts share it).
 */
public final class CassandraDao {
    private static final InheritableThreadLocal<Loader> LOADER = new InheritableThreadLocal<>();

    private CassandraDao() {
    }

    /**
     * The cache loader of the current thread, created on first use.
     */
    public static Loader getLoader() {
        Loader loader = LOADER.get();
        if (loader == null) {
            loader = new Loader();
            LOADER.set(loader);
        }
        return loader;
    }

    /**
     * Drops the cache loader of the current thread.
     */
    public static void removeLoader() {
        LOADER.remove();
    }

    /**
     * Records the instance a source row belongs to (iidf_rows).
     */
    public static void writeRow(String luName, String table, List<Object> key, String iid) {
        InternalDb.instance.execute("INSERT INTO " + ClusterUtil.getCdbmsKeyspace() + ".iidf_rows (lu, table_name, row_key, iid, update_time) VALUES (?, ?, ?, ?, ?)"
                + " ON CONFLICT (lu, table_name, row_key) DO UPDATE SET iid = excluded.iid, update_time = excluded.update_time",
                List.of(luName, table, Json.get().toJson(key), iid, Time.now()));
    }

    /**
     * The instance the source row belongs to, or null when the finder has not seen it.
     */
    public static String findIid(String luName, String table, List<Object> key) {
        return InternalDb.instance.execute("SELECT iid FROM " + ClusterUtil.getCdbmsKeyspace() + ".iidf_rows WHERE lu = ? AND table_name = ? AND row_key = ?",
                List.of(luName, table, Json.get().toJson(key))).first().map(r -> r.getString("iid")).orElse(null);
    }

    /**
     * Deletes the finder rows of the LU's tables other than the given ones.
     */
    public static void keepTables(String luName, Collection<String> tables) {
        List<Object> params = new ArrayList<>();
        params.add(luName);
        params.addAll(tables);
        InternalDb.instance.execute("DELETE FROM " + ClusterUtil.getCdbmsKeyspace() + ".iidf_rows WHERE lu = ?"
                + (tables.isEmpty() ? "" : " AND table_name NOT IN (" + String.join(", ", Collections.nCopies(tables.size(), "?")) + ")"), params);
    }

    /**
     * Deletes the finder rows of the LU, or of one of its instances when iid is not null.
     */
    public static void deleteRows(String luName, String iid) {
        if (iid == null) {
            InternalDb.instance.execute("DELETE FROM " + ClusterUtil.getCdbmsKeyspace() + ".iidf_rows WHERE lu = ?", List.of(luName));
        } else {
            InternalDb.instance.execute("DELETE FROM " + ClusterUtil.getCdbmsKeyspace() + ".iidf_rows WHERE lu = ? AND iid = ?", List.of(luName, iid));
        }
    }
}
