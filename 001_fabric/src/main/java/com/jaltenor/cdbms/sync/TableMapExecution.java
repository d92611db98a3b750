package com.jaltenor.cdbms.sync;

import com.jaltenor.cdbms.lut.TablePopulation;
import com.jaltenor.cdbms.lut.map.MapObject;
import com.jaltenor.fabric.session.sync.local.SyncExecution;

import java.util.HashMap;
import java.util.Map;

/**
 * The run of one table population's map during a sync: the population, the map object executing now and the
 * values its inputs were given.
 */
public class TableMapExecution {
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

    public TablePopulation getTableObject() {
        return population;
    }

    /**
     * Ends the population's debug trace when the population did not sync.
     */
    public void debugEndWithoutSync() {
        throw new UnsupportedOperationException("gap");
    }
}
