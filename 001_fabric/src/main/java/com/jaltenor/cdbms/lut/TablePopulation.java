package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.execution.SyncExecutionInterface;
import com.jaltenor.cdbms.lut.map.MapObject;

import java.sql.Connection;
import java.util.Map;

/**
 * A population of an LU table, with what a sync needs to run it: its order, its table, its sync
 * settings and its map objects.
 */
public interface TablePopulation extends IPopulation {

    String getLuName();

    LUType getLuType();

    /** The name of the table object the population belongs to. */
    String getParentObjectName();

    TableObject getTableObject();

    /** The order of the population among the LU's populations; equal orders run together. */
    int gettablePopulationOrder();

    SyncProperties getSyncProperties();

    /** Whether this is the last population of its table in the sync order. */
    boolean isLastInTable();

    String getSourceDBInterfaceName();

    String getSourceDBObjectSelectStatement();

    MapObject getLastMapObject();

    /** The map objects of the population, by map object name. */
    Map<String, MapObject> getMapObjects();

    /** Runs the population for the instance being synced: reads the source and writes the table. */
    void syncSelf(Connection mdb, SyncExecutionInterface syncService) throws Exception;
}
