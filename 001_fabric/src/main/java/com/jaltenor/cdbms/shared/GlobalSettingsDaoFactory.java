/*
 * Supplies one shared GlobalSettingsDao that stores settings in the system DB through InternalDb.
 * Writes go to global_settings, keyed by name, scope and key. Each successful change also appends
 * a history row carrying a version, the user, this node's GUID and the value. Update and delete
 * are synchronized on the single instance, so versions strictly increase within this process;
 * reads are not synchronized.
 */
package com.jaltenor.cdbms.shared;

import com.jaltenor.cdbms.cluster.Consistency;
import com.jaltenor.cdbms.cluster.FabricClusterAPI;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the system DB implementation of {@link GlobalSettingsDao}.
 */
public final class GlobalSettingsDaoFactory {

    private static final GlobalSettingsDao DAO = new SystemDbGlobalSettingsDao();

    private GlobalSettingsDaoFactory() {
    }

    public static GlobalSettingsDao getDao() {
        return DAO;
    }

    /**
     * The settings in the server keyspace's global_settings table, each change also written to
     * global_settings_history under a version that is the change's time in epoch milliseconds.
     */
    private static final class SystemDbGlobalSettingsDao implements GlobalSettingsDao {
        /**
         * The last version handed out by this instance; only the synchronized writers touch it.
         */
        private long lastVersion;

        @Override
        public synchronized void updateSetting(String user, GlobalSettingName name, String scope, String key, String value) {
            long version = nextVersion();
            // An upsert: a new (name, scope, key) is inserted, while an existing one gets its
            // value and version replaced, so the table keeps only the latest value.
            exec("INSERT INTO " + t("global_settings") + " (name, scope, key, value, version) VALUES (?, ?, ?, ?, ?)"
                    + " ON CONFLICT (name, scope, key) DO UPDATE SET value = excluded.value, version = excluded.version", name.name(), scope, key, value, version);
            history(user, name, scope, key, value, version, false);
        }

        @Override
        public synchronized void deleteSetting(String user, GlobalSettingName name, String scope, String key) {
            // The history row is written only when a row was actually deleted; deleting a missing
            // setting records nothing and uses no version.
            if (exec("DELETE FROM " + t("global_settings") + " WHERE name = ? AND scope = ? AND key = ?", name.name(), scope, key).rowsAffected() > 0) {
                history(user, name, scope, key, null, nextVersion(), true);
            }
        }

        @Override
        public String getSetting(GlobalSettingName name, String scope, String key) {
            // No matching row gives null; the name is stored as the enum constant's name.
            return exec("SELECT value FROM " + t("global_settings") + " WHERE name = ? AND scope = ? AND key = ?", name.name(), scope, key)
                    .first().map(r -> r.getString("value")).orElse(null);
        }

        @Override
        public Map<String, String> getSettings(GlobalSettingName name, String scope) {
            Map<String, String> settings = new LinkedHashMap<>();
            exec("SELECT key, value FROM " + t("global_settings") + " WHERE name = ? AND scope = ? ORDER BY key", name.name(), scope)
                    .stream().forEach(r -> settings.put(r.getString("key"), r.getString("value")));
            return settings;
        }

        @Override
        public InternalDbResult getSettingsHistory(GlobalSettingName name, String scope, String key, Long version) {
            // Deleted history rows are excluded. The scope, key and version filters are appended
            // only when non-null, each with its own bind parameter, so parameter order matches
            // placeholder order.
            StringBuilder sql = new StringBuilder("SELECT version, user, node, value FROM " + t("global_settings_history") + " WHERE name = ? AND deleted = 0");
            List<Object> params = new ArrayList<>(List.of(name.name()));
            if (scope != null) {
                sql.append(" AND scope = ?");
                params.add(scope);
            }
            if (key != null) {
                sql.append(" AND key = ?");
                params.add(key);
            }
            if (version != null) {
                sql.append(" AND version = ?");
                params.add(version);
            }
            return InternalDb.instance.execute(sql.append(" ORDER BY version").toString(), params);
        }

        private void history(String user, GlobalSettingName name, String scope, String key, String value, long version, boolean deleted) {
            exec("INSERT INTO " + t("global_settings_history") + " (name, scope, key, version, user, node, value, deleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    name.name(), scope, key, version, user, node(), value, deleted ? 1 : 0);
        }

        /**
         * The time now in milliseconds, above the last version handed out.
         */
        private long nextVersion() {
            // For example, with the clock at 1000 and lastVersion at 1000, the next version is
            // 1001; a clock that goes backwards still yields lastVersion + 1.
            lastVersion = Math.max(System.currentTimeMillis(), lastVersion + 1);
            return lastVersion;
        }

        private static String node() {
            // When the lookup yields nothing, the node is recorded as null.
            return Util.safeExecution(() -> FabricClusterAPI.getMe(Consistency.LOCAL_QUORUM).getGUID()).orElse(null);
        }

        private static String t(String table) {
            // Qualifies the table name with the cluster's cdbms keyspace.
            return ClusterUtil.getCdbmsKeyspace() + "." + table;
        }

        private static InternalDbResult exec(String sql, Object... params) {
            return InternalDb.instance.execute(sql, Arrays.asList(params));
        }
    }
}
