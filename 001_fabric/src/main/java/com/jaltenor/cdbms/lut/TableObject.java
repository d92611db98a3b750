package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.lut.map.MapObject;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.fabricdb.metadata.SchemaDDL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An LU table: an LUDB object that is filled by populations, with its sync settings, triggers and
 * the bookkeeping of when each population last ran.
 */
public class TableObject extends LudbObject {

    /** The table name as defined in the studio. */
    public String k2StudioObjectName;
    public MapObject firstMapObject;
    public boolean postIndexCreate;
    public SyncProperties syncProperties = new SyncProperties();
    public List<String> triggers = new ArrayList<>();
    public List<TablePopulationObject> tablePopulationObjects = new ArrayList<>();
    /** The type of a population's row in {@code _k2_objects_info}. */
    public static final int POPULATION_TYPE = 6;

    public SyncProperties getSyncProperties() {
        return syncProperties;
    }

    public List<String> getTriggers() {
        return triggers;
    }

    public boolean getPostIndexCreate() {
        return postIndexCreate;
    }

    public boolean isFullTextSearch() {
        return fullTextSearch;
    }

    public List<TablePopulationObject> getEnabledTablePopulationObjects() {
        return tablePopulationObjects.stream().filter(p -> p.enabled).toList();
    }

    /**
     * Records that a population started running for the instance (its row in the schema's
     * {@code _k2_objects_info}: verify and start time, the LU version, the next planned sync, no
     * error), or, with {@code started} false, only that it was verified at that time.
     */
    public void verifyPopulation(Connection mdb, String populationName, long verifyTime, boolean started) throws Exception {
        if (!started) {
            execute(mdb, "UPDATE " + info() + " SET verified_time = ? WHERE table_name = ? AND object_name = ?", verifyTime, k2StudioObjectName, populationName);
            return;
        }
        Integer interval = syncProperties.syncInterval;
        long next = interval == null ? 0 : verifyTime + interval * (long) Time.SECOND;
        execute(mdb, "INSERT INTO " + info() + " (table_name, object_name, type, verified_time, start_sync_time, end_sync_time, start_write_time, "
                        + "last_write_time, number_of_records, time_to_populate_in_sec, next_time_to_populate_object, version, sync_error) "
                        + "VALUES (?, ?, ?, ?, ?, 0, 0, 0, 0, 0, ?, ?, NULL) ON CONFLICT (table_name, object_name) DO UPDATE SET type = excluded.type, "
                        + "verified_time = excluded.verified_time, start_sync_time = excluded.start_sync_time, "
                        + "next_time_to_populate_object = excluded.next_time_to_populate_object, version = excluded.version, sync_error = NULL",
                k2StudioObjectName, populationName, POPULATION_TYPE, verifyTime, verifyTime, next, luVersion());
    }

    /** Records the end of a population's run: when it wrote, how many rows and how long it took. */
    public void populationSynced(Connection mdb, String populationName, long startTime, long endTime, long records) throws SQLException {
        execute(mdb, "UPDATE " + info() + " SET end_sync_time = ?, start_write_time = ?, last_write_time = ?, number_of_records = ?, "
                        + "time_to_populate_in_sec = ? WHERE table_name = ? AND object_name = ?",
                endTime, startTime, endTime, records, (endTime - startTime) / 1000.0, k2StudioObjectName, populationName);
    }

    /** Keeps the error of the population's last run with its row. */
    public void saveSyncPopulationError(Connection mdb, String populationName, String error) throws SQLException {
        execute(mdb, "INSERT INTO " + info() + " (table_name, object_name, type, end_sync_time, start_write_time, last_write_time, "
                        + "time_to_populate_in_sec, next_time_to_populate_object, version, sync_error) VALUES (?, ?, ?, 0, 0, 0, 0, 0, ?, ?) "
                        + "ON CONFLICT (table_name, object_name) DO UPDATE SET sync_error = excluded.sync_error",
                k2StudioObjectName, populationName, POPULATION_TYPE, luVersion(), error);
    }

    /** Deletes every row of the table in the instance. */
    public void truncate(Connection mdb) throws SQLException {
        execute(mdb, "DELETE FROM " + SchemaDDL.quote(schemaName) + "." + SchemaDDL.quote(ludbObjectName));
    }

    /** Whether the LU version the population last ran with differs from the deployed one (never ran: true). */
    public boolean hasVersionChanged(Connection mdb, String populationName) throws SQLException {
        Long version = populationValue(mdb, "version", populationName);
        return version == null || version != luVersion();
    }

    /** Whether the population never ran or its next planned sync time has come. */
    public boolean isItTimeToSyncPopulationWithSource(Connection mdb, String populationName) throws SQLException {
        Long next = populationValue(mdb, "next_time_to_populate_object", populationName);
        return next == null || System.currentTimeMillis() >= next;
    }

    private Long populationValue(Connection mdb, String column, String populationName) throws SQLException {
        try (PreparedStatement ps = mdb.prepareStatement("SELECT " + column + " FROM " + info() + " WHERE table_name = ? AND object_name = ?")) {
            ps.setString(1, k2StudioObjectName);
            ps.setString(2, populationName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                long v = rs.getLong(1);
                return rs.wasNull() ? null : v;
            }
        }
    }

    /** The deployed version of the LU the table belongs to (0 when it has no populations). */
    private long luVersion() {
        return tablePopulationObjects.isEmpty() || tablePopulationObjects.get(0).getLuType() == null ? 0 : tablePopulationObjects.get(0).getLuType().getVersion();
    }

    private String info() {
        return SchemaDDL.quote(schemaName) + "." + SchemaDDL.quote("_k2_objects_info");
    }

    private static void execute(Connection mdb, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = mdb.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }
}
