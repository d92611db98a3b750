package com.jaltenor.cdbms.commonArea;

import com.google.gson.reflect.TypeToken;
import com.jaltenor.fabric.common.Json;

import java.util.HashMap;
import java.util.Map;

/**
 * The common tables a session requires to be synced, each with the time (epoch millis) it must be
 * synced at. It travels in the session scope as a map and to sync jobs as JSON.
 */
public class RefSyncSessionState {
    private final Map<String, Long> tables = new HashMap<>();

    public RefSyncSessionState() {
    }

    /**
     * Starts from the given table times; null means none.
     */
    public RefSyncSessionState(Map<String, Long> tables) {
        if (tables != null) {
            this.tables.putAll(tables);
        }
    }

    public void addTableSyncTime(String table, long syncTime) {
        tables.put(table, syncTime);
    }

    /**
     * The required sync time of the table, 0 when the session requires none.
     */
    public long getTableSyncTime(String table) {
        Long time = tables.get(table);
        return time == null ? 0 : time;
    }

    public Map<String, Long> map() {
        return tables;
    }

    public String toJson() {
        return Json.get().toJson(tables);
    }

    public static RefSyncSessionState fromJson(String json) {
        Map<String, Long> map = Json.get().fromJson(json, new TypeToken<Map<String, Long>>() {
        }.getType());
        return new RefSyncSessionState(map);
    }
}
