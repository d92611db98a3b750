package com.jaltenor.cdbms.sync;

import com.jaltenor.cdbms.lut.TablePopulation;
import com.jaltenor.cdbms.lut.map.MapObject;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.session.sync.local.SyncExecution;

import java.util.HashMap;
import java.util.Map;

/**
 * The run of one table population's map during a sync: the population, the map object executing now and the
 * values its inputs were given.
 */
public class TableMapExecution {
    private static final Log log = Log.a(TableMapExecution.class);
    private final TablePopulation population;
    private final SyncExecution syncExecution;
    private final String debugId;
    private MapObject currentMapObject;
    public final Map<String, Object> mapObjectValues = new HashMap<>();

    public TableMapExecution(TablePopulation population, SyncExecution syncExecution, String debugId) {
        this.population = population;
        this.syncExecution = syncExecution;
        this.debugId = debugId;
    }

    /**
     * The map object executing now, or null between map objects.
     */
    public MapObject getCurrentMapObject() {
        return currentMapObject;
    }

    /** Marks the map object executing now (null: none). */
    public void setCurrentMapObject(MapObject mapObject) {
        this.currentMapObject = mapObject;
    }

    public TablePopulation getPopulation() {
        return population;
    }

    /** The sync this map run belongs to. */
    public SyncExecution getSyncExecution() {
        return syncExecution;
    }

    /**
     * Ends the population's debug trace when the population did not sync: no map object runs and
     * no values are left from it.
     */
    public void debugEndWithoutSync() {
        currentMapObject = null;
        mapObjectValues.clear();
        if (debugId != null) {
            log.debug("{}: not synced", debugId);
        }
    }
}
