package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.lut.map.MapObject;

import java.sql.Connection;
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

    /** Records that a population started (or finished) running for the instance. */
    public void verifyPopulation(Connection mdb, String populationName, long verifyTime, boolean started) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    public void saveSyncPopulationError(Connection mdb, String populationName, String error) throws SQLException {
        throw new UnsupportedOperationException("gap");
    }

    public void truncate(Connection mdb) throws SQLException {
        throw new UnsupportedOperationException("gap");
    }

    /** Whether the table's schema changed since the population last ran. */
    public boolean hasVersionChanged(Connection mdb, String populationName) throws SQLException {
        throw new UnsupportedOperationException("gap");
    }

    /** Whether the population's sync interval has passed since it last ran. */
    public boolean isItTimeToSyncPopulationWithSource(Connection mdb, String populationName) throws SQLException {
        throw new UnsupportedOperationException("gap");
    }
}
